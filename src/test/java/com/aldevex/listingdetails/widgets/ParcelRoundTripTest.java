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
import com.aldevex.listingdetails.models.HistoryRowData;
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

    static JsonObject json (String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @SuppressWarnings("unchecked")
    static <T extends Parcelable> T roundTrip (T value) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        parcel.setDataPosition(0);
        T copy = parcel.readParcelable(value.getClass().getClassLoader());
        parcel.recycle();
        return copy;
    }

    @Test
    public void detailsWithEveryWidgetSurvive () {
        HomeAnnotation annotation = new HomeAnnotation();
        annotation.setDetailsId("d1");
        annotation.setAddressLine("1 Main St");
        annotation.setPrice(500000);
        annotation.setHoaFee(120);
        annotation.setLocation(new Coordinate(40.5, -74.25));
        annotation.setHasOpenHouse(true);

        HeaderWidget header = new HeaderWidget(json("{\"title\":\"1 Main St\",\"price_drop\":\"Reduced\","
                + "\"labels\":[{\"value\":\"3\",\"label\":\"Beds\"},{\"value\":\"2\"}]}"), annotation);
        MapDirectionsWidget map = new MapDirectionsWidget(json("{\"title\":\"Location\",\"locked\":true,"
                + "\"amenities_url\":\"http://a\",\"boundaries_url\":\"http://b\"}"), annotation);
        CoordinateRegionPolygon polygon = new CoordinateRegionPolygon(2);
        polygon.addCoordinate(new Coordinate(1, 2));
        polygon.addCoordinate(new Coordinate(3, 4));
        map.boundaries.add(polygon);
        MortgageCalcWidget mortgage = new MortgageCalcWidget(json("{\"title\":\"Mortgage\",\"preapproved_enabled\":true,"
                + "\"powered_by_logo\":\"http://logo\"}"), annotation);
        HistoryWidget history = new HistoryWidget(json("{\"title\":\"History\",\"header\":\"h\",\"history\":"
                + "[{\"date\":\"d\",\"event\":\"Listed\",\"price\":\"$1\",\"dot_type\":\"Both\",\"dot_color\":\"#FF0000\"}]}"), annotation);
        SchoolInfoWidget schools = new SchoolInfoWidget(json("{\"disclaimer\":\"disc\",\"schools\":"
                + "[{\"name\":\"Lincoln\",\"subtitle\":\"K-5\",\"description\":\"Public\",\"rating\":8}]}"), annotation);
        WalkScoreWidget walk = new WalkScoreWidget(json("{\"score\":\"72\",\"score_color\":\"#4CAF50\","
                + "\"score_description\":\"Very Walkable\",\"score_detail\":\"Most errands\",\"url\":\"\"}"), annotation);

        List<ListingDetailsWidget> widgets = Arrays.asList(map, mortgage, history, schools, walk);
        ListingDetails details = roundTrip(new ListingDetails(header, Arrays.asList(new ListingDetailsTab("Details", widgets))));

        HeaderWidget header2 = details.getHeader();
        assertEquals("1 Main St", header2.getTitle());
        assertEquals("Reduced", header2.getPriceDrop());
        assertEquals(1, header2.getLabels().size());
        assertEquals("Beds", header2.getLabels().get(0).second);

        ListingDetailsTab tab = details.getTabs().get(0);
        assertEquals("Details", tab.getTitle());
        List<ListingDetailsWidget> copies = tab.getWidgets();
        for (int i = 0; i < widgets.size(); i++) {
            assertEquals(widgets.get(i).getClass(), copies.get(i).getClass());
            assertEquals(widgets.get(i).getTitle(), copies.get(i).getTitle());
            assertEquals(widgets.get(i).hasContent(), copies.get(i).hasContent());
        }

        MapDirectionsWidget map2 = (MapDirectionsWidget) copies.get(0);
        assertTrue(map2.locked);
        assertEquals("http://b", map2.boundariesUrl);
        assertEquals("1 Main St", map2.annotation.getAddressLine());
        assertEquals(-74.25, map2.annotation.getLocation().getLongitude(), 0);
        assertTrue(map2.annotation.getHasOpenHouse());
        assertEquals(4, map2.boundaries.get(0).getPoints().get(1).longitude, 0);

        MortgageCalcWidget mortgage2 = (MortgageCalcWidget) copies.get(1);
        assertEquals(mortgage.monthlyPayment, mortgage2.monthlyPayment, 0);
        assertEquals(120, mortgage2.hoaFee);
        assertTrue(mortgage2.preapprovedEnabled);
        assertEquals("http://logo", mortgage2.poweredByLogo);

        HistoryRowData row = ((HistoryWidget) copies.get(2)).historyRows.get(0);
        assertEquals(HistoryRowData.DotType.Both, row.getDotType());
        assertEquals(0xFFFF0000, row.getDotColor());
        assertEquals("Listed", row.getEvent());

        SchoolInfoWidget schools2 = (SchoolInfoWidget) copies.get(3);
        assertEquals("disc", schools2.schoolDisclaimer);
        assertEquals(8, schools2.schools.get(0).getRating());
        assertEquals("K-5", schools2.schools.get(0).getSubtitle());

        WalkScoreWidget walk2 = (WalkScoreWidget) copies.get(4);
        assertTrue(walk2.loaded);
        assertEquals("72", walk2.score);
        assertEquals("Most errands", walk2.scoreDetail);
    }

    @Test
    public void modelsAndEventsSurvive () {
        HomeAnnotation annotation = new HomeAnnotation();
        annotation.setMlsNumber("MLS42");
        WidgetActionEvent event = new WidgetActionEvent(WidgetType.Disclosure, new Action("https://x.test/f", "https://x.test/f", "Form", "UA", true));
        event.setAnnotation(annotation);
        WidgetActionEvent event2 = roundTrip(event);
        assertEquals(WidgetType.Disclosure, event2.getWidgetType());
        assertEquals(Action.TYPE_ACTION_WEB_FORM, event2.getAction().getType());
        assertEquals("UA", event2.getAction().getUserAgent());
        assertTrue(event2.getAction().isSecured());
        assertEquals("MLS42", event2.getAnnotation().getMlsNumber());
        assertNull(roundTrip(new WidgetActionEvent(new Action("copy"))).getWidgetType());

        assertEquals(3, roundTrip(new OpenHouseDateEvent(3)).getIndex());

        ActionItem item = roundTrip(new ActionItem(json("{\"title\":\"T\",\"sub_title\":\"S\",\"action\":\"tel:1\",\"icon\":\"house\"}")));
        assertEquals("S", item.getSubTitle());
        assertEquals(Action.TYPE_ACTION_CALL, item.toAction().getType());

        DetailsRowData row = roundTrip(new DetailsRowData("MLS#", "42", "copy"));
        assertEquals("42", row.second);
        assertTrue(row.isCopy());
        assertEquals("42", row.getAction().getUrl());

        AmenityData amenity = roundTrip(new AmenityData(json("{\"name\":\"Cafe\",\"lat\":1.5,\"lon\":2.5}"), "Food"));
        assertEquals("Cafe", amenity.getName());
        assertEquals(1, amenity.getCategory());
        assertEquals(2.5, amenity.getLongitude(), 0);
    }
}
