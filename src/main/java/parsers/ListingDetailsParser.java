/*
 * Builds a ListingDetails from a details JSON tree. parse walks the header and each tab, and hands
 * every widget object to createWidget, which picks the widget class by the object's "type" and
 * passes it the same HomeAnnotation. Tabs and widgets keep their JSON order. A widget is kept only
 * when createWidget made it and it reports content. Missing parts fall back to empty ones, but an
 * element of the wrong JSON kind, such as a tab that is not an object, makes Gson throw out of
 * parse.
 */
package parsers;

import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.widgets.ActionsWidget;
import com.aldevex.listingdetails.widgets.HeaderWidget;
import com.aldevex.listingdetails.widgets.HistoryWidget;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;
import com.aldevex.listingdetails.widgets.MapDirectionsWidget;
import com.aldevex.listingdetails.widgets.MortgageCalcWidget;
import com.aldevex.listingdetails.widgets.SchoolInfoWidget;
import com.aldevex.listingdetails.widgets.WalkScoreWidget;
import com.aldevex.search.HomeAnnotation;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the details JSON ({"header":{..},"tabs":[{"title":..,"widgets":[{"type":..},..]},..]})
 * into ListingDetails. Widgets of an unknown type, and widgets without content, are left out.
 */
public class ListingDetailsParser {

    public static ListingDetails parse(JsonElement data, HomeAnnotation annotation) {
        JsonObject root = data.getAsJsonObject();
        // A missing header still yields a HeaderWidget, built from an empty object.
        JsonObject header = root.has("header") ? root.getAsJsonObject("header") : new JsonObject();

        List<ListingDetailsTab> tabs = new ArrayList<>();
        JsonArray tabsJson = root.has("tabs") ? root.getAsJsonArray("tabs") : new JsonArray();
        for (JsonElement tabElement : tabsJson) {
            JsonObject tab = tabElement.getAsJsonObject();
            List<ListingDetailsWidget> widgets = new ArrayList<>();
            JsonArray widgetsJson = tab.has("widgets") ? tab.getAsJsonArray("widgets") : new JsonArray();
            for (JsonElement widgetElement : widgetsJson) {
                ListingDetailsWidget widget = createWidget(widgetElement.getAsJsonObject(), annotation);
                // createWidget gives null for a type it cannot map, and hasContent then drops
                // widgets whose JSON left them empty.
                if (widget != null && widget.hasContent()) {
                    widgets.add(widget);
                }
            }
            // A tab is added even when none of its widgets were kept, so its widget list can be
            // empty.
            tabs.add(new ListingDetailsTab(tab.has("title") ? tab.get("title").getAsString() : "", widgets));
        }
        return new ListingDetails(new HeaderWidget(header, annotation), tabs);
    }

    static ListingDetailsWidget createWidget(JsonObject json, HomeAnnotation annotation) {
        WidgetType type = WidgetType.determineType(json.has("type") ? json.get("type").getAsString() : null);
        if (type == null) {
            return null;
        }
        // Any WidgetType value without a case here also yields null, so parse leaves it out.
        switch (type) {
            case MapDirections:
                return new MapDirectionsWidget(json, annotation);
            case MortgageCalc:
                return new MortgageCalcWidget(json, annotation);
            case History:
                return new HistoryWidget(json, annotation);
            case SchoolInfo:
                return new SchoolInfoWidget(json, annotation);
            case WalkScore:
                return new WalkScoreWidget(json, annotation);
            case Actions:
                return new ActionsWidget(json, annotation);
            default:
                return null;
        }
    }
}
