/*
 * Writes listing details, widgets, models and events into a Parcel and reads them back, checking
 * that each widget type keeps its class, its content and its fields. json parses test fixtures and
 * roundTrip makes the parcel trip, and both are shared with the other widget tests in this
 * package.
 */
package com.aldevex.listingdetails.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.OpenHouseDateEvent;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ActionItem;
import com.aldevex.listingdetails.models.AmenityData;
import com.aldevex.listingdetails.models.DetailsRowData;
import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    /**
     * JsonParser.parseString is lenient, so the fixtures can use single quotes.
     */
    static JsonObject json (String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * writeParcelable stores the class name, so readParcelable needs a class loader that can find
     * that class, and the value's own loader is used.
     */
    @SuppressWarnings("unchecked")
    static <T extends Parcelable> T roundTrip (T value) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        // Reading would start where writing stopped, so the position is reset to 0 before anything
        // can be read back.
        parcel.setDataPosition(0);
        return parcel.readParcelable(value.getClass().getClassLoader());
    }

    @Test
    public void detailsWithEveryWidgetSurvive () {
        HomeAnnotation annotation = new HomeAnnotation();
        annotation.setPrice(500000);
        annotation.setHoaFee(120);
        annotation.setLocation(new Coordinate(40.5, -74.25));
        // locked and boundaries_url are checked again after the trip.
        MapDirectionsWidget map = new MapDirectionsWidget(json("{'title':'Map','locked':true,'boundaries_url':'http://b'}"), annotation);
        // The polygon goes into the boundaries list directly, so it is parcelled without any
        // fetch.
        CoordinateRegionPolygon polygon = new CoordinateRegionPolygon(1);
        polygon.addCoordinate(new Coordinate(3, 4));
        map.boundaries.add(polygon);
        // One widget of each kind, in the order the copies are checked by index below.
        List<ListingDetailsWidget> widgets = Arrays.asList(map,
                new MortgageCalcWidget(json("{'preapproved_enabled':true,'powered_by_logo':'http://logo'}"), annotation),
                new HistoryWidget(json("{'header':'h','history':[{'event':'Listed','dot_type':'Both','dot_color':'#FF0000'}]}"), annotation),
                new SchoolInfoWidget(json("{'disclaimer':'d','schools':[{'name':'Lincoln','rating':8}]}"), annotation),
                new WalkScoreWidget(json("{'score':'72','score_detail':'Most errands','url':''}"), annotation));
        // The header is passed separately from the tabs.
        HeaderWidget header = new HeaderWidget(json("{'title':'1 Main St','labels':[{'value':'3','label':'Beds'}]}"), annotation);

        ListingDetails details = roundTrip(new ListingDetails(header, Arrays.asList(new ListingDetailsTab("Details", widgets))));
        assertEquals("1 Main St", details.getHeader().getTitle());
        assertEquals("Beds", details.getHeader().getLabels().get(0).second);
        assertEquals("Details", details.getTabs().get(0).getTitle());
        List<ListingDetailsWidget> copies = details.getTabs().get(0).getWidgets();
        // Each copy keeps its class and still reports content.
        for (int i = 0; i < widgets.size(); i++) {
            assertEquals(widgets.get(i).getClass(), copies.get(i).getClass());
            assertTrue(copies.get(i).hasContent());
        }

        MapDirectionsWidget mapCopy = (MapDirectionsWidget) copies.get(0);
        assertTrue(mapCopy.locked);
        assertEquals("http://b", mapCopy.boundariesUrl);
        assertEquals(-74.25, mapCopy.annotation.getLocation().getLongitude(), 0);
        assertEquals(4, mapCopy.boundaries.get(0).getPoints().get(0).longitude, 0);
        MortgageCalcWidget mortgageCopy = (MortgageCalcWidget) copies.get(1);
        // The monthly payment computed for the original must equal the copy's, whatever mortgage
        // settings are in force.
        assertEquals(((MortgageCalcWidget) widgets.get(1)).monthlyPayment, mortgageCopy.monthlyPayment, 0);
        // hoaFee comes from the annotation's 120 when the widget was built.
        assertEquals(120, mortgageCopy.hoaFee);
        assertTrue(mortgageCopy.preapprovedEnabled);
        assertEquals("http://logo", mortgageCopy.poweredByLogo);
        // '#FF0000' has no alpha, so the parsed colour gets full alpha and becomes 0xFFFF0000.
        assertEquals(0xFFFF0000, ((HistoryWidget) copies.get(2)).historyRows.get(0).getDotColor());
        assertEquals(8, ((SchoolInfoWidget) copies.get(3)).schools.get(0).getRating());
        assertEquals("Most errands", ((WalkScoreWidget) copies.get(4)).scoreDetail);
    }

    @Test
    public void modelsAndEventsSurvive () {
        HomeAnnotation annotation = new HomeAnnotation();
        annotation.setMlsNumber("MLS42");
        // The five-argument action carries a title, a user agent and a secured flag, all of which
        // must survive the trip.
        WidgetActionEvent event = new WidgetActionEvent(WidgetType.Disclosure, new Action("web-view", "https://x.test/f", "Form", "UA", true));
        event.setAnnotation(annotation);
        event = roundTrip(event);
        assertEquals(WidgetType.Disclosure, event.getWidgetType());
        assertEquals(Action.TYPE_ACTION_WEB_FORM, event.getAction().getType());
        assertEquals("UA", event.getAction().getUserAgent());
        assertTrue(event.getAction().isSecured());
        assertEquals("MLS42", event.getAnnotation().getMlsNumber());
        // A WidgetActionEvent built from an action alone has no widget type, and that null
        // survives the trip.
        assertNull(roundTrip(new WidgetActionEvent(new Action("copy"))).getWidgetType());
        assertEquals(3, roundTrip(new OpenHouseDateEvent(3)).getIndex());

        ActionItem item = roundTrip(new ActionItem(json("{'sub_title':'S','action':'tel:1'}")));
        assertEquals("S", item.getSubTitle());
        assertEquals(Action.TYPE_ACTION_CALL, item.toAction().getType());
        // A row whose action is copy copies its value, so the action URL is "42".
        DetailsRowData row = roundTrip(new DetailsRowData("MLS#", "42", "copy"));
        assertTrue(row.isCopy());
        assertEquals("42", row.getAction().getUrl());
        AmenityData amenity = roundTrip(new AmenityData(json("{'name':'Cafe','lon':2.5}"), "Food"));
        // The category text Food maps to 1.
        assertEquals(1, amenity.getCategory());
        assertEquals(2.5, amenity.getLongitude(), 0);
    }
}
