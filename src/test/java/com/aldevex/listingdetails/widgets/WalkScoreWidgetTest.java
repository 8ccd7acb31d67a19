package com.aldevex.listingdetails.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevex.R;
import com.aldevex.stub.StubBackend;
import com.aldevex.widgets.TextDrawable;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WalkScoreWidgetTest {

    static View show (WalkScoreWidget widget) {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        View view = widget.createView(activity.getLayoutInflater());
        activity.setContentView(view);
        return view;
    }

    static String text (View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String badge (View view) {
        return ((TextDrawable) ((ImageView) view.findViewById(R.id.icon)).getDrawable()).getText();
    }

    @Test
    public void inlineScoreShownAtOnce () {
        View view = show(new WalkScoreWidget(JsonParser.parseString("{\"title\":\"Walk Score\",\"score\":\"72\",\"score_color\":\"#4CAF50\","
                + "\"score_description\":\"Very Walkable\",\"score_detail\":\"Most errands on foot\",\"url\":\"\"}").getAsJsonObject(), null));
        assertEquals("72", badge(view));
        assertEquals("Walk Score®", text(view, R.id.walkscore_brand));
        assertEquals("Very Walkable", text(view, R.id.description));
        assertEquals("Most errands on foot", text(view, R.id.details));
    }

    @Test
    public void fetchedScoreFadesIn () throws Exception {
        String url = StubBackend.start().url() + "/walkscore/L1";
        WalkScoreWidget widget = new WalkScoreWidget(JsonParser.parseString("{\"url\":\"" + url + "\"}").getAsJsonObject(), null);
        View view = show(widget);
        assertEquals("", badge(view));
        assertEquals("", text(view, R.id.description));

        MapDirectionsWidgetTest.await(() -> widget.loaded);
        // the cross-fade swaps the content halfway, when the views are drawn
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            view.draw(canvas);
        }
        assertEquals("88", badge(view));
        assertEquals("Very Walkable", text(view, R.id.description));
        assertEquals("Walk Score®", text(view, R.id.walkscore_brand));
    }
}
