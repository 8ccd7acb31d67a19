package com.aldevex.listingdetails.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevex.R;
import com.aldevex.listingdetails.views.HistoryIconView;
import com.aldevex.search.HomeAnnotation;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryWidgetTest {

    static JsonObject json (String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void tableRowPerEntryWithTimelineDot () {
        HistoryWidget widget = new HistoryWidget(json("{\"title\":\"History\",\"header\":\"Date / Event / Price\",\"price_drop\":\"-2%\",\"history\":["
                + "{\"date\":\"01/02/2024\",\"event\":\"Listed\",\"price\":\"$510,000\",\"dot_type\":\"start\",\"dot_color\":\"#4CAF50\"},"
                + "{\"date\":\"03/04/2024\",\"event\":\"Price change\",\"price\":\"$500,000\",\"dot_type\":\"End\",\"dot_color\":\"red\"}]}"), new HomeAnnotation());
        assertTrue(widget.hasContent());

        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        View view = widget.createView(activity.getLayoutInflater());
        activity.setContentView(view);

        assertEquals("History", ((TextView) view.findViewById(R.id.widget_title)).getText().toString());
        TextView priceDrop = view.findViewById(R.id.price_drop);
        assertEquals(View.VISIBLE, priceDrop.getVisibility());
        assertEquals("-2%", priceDrop.getText().toString());

        TableLayout rows = view.findViewById(R.id.row_data_container);
        assertEquals(2, rows.getChildCount());
        TableRow row = (TableRow) rows.getChildAt(1);
        assertTrue(row.getChildAt(0) instanceof HistoryIconView);
        assertEquals("03/04/2024", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals("Price change", ((TextView) row.getChildAt(2)).getText().toString());
        assertEquals("$500,000", ((TextView) row.getChildAt(3)).getText().toString());
    }

    @Test
    public void noEntriesOrNoHeaderMeansNoContent () {
        assertFalse(new HistoryWidget(json("{\"title\":\"History\",\"header\":\"h\",\"history\":[]}"), null).hasContent());
        assertFalse(new HistoryWidget(json("{\"history\":[{\"date\":\"d\",\"dot_color\":\"red\"}]}"), null).hasContent());
    }
}
