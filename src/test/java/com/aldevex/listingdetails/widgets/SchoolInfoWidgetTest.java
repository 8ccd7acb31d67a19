package com.aldevex.listingdetails.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevex.R;
import com.aldevex.listingdetails.views.SchoolRatingView;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchoolInfoWidgetTest {

    static SchoolInfoWidget widget (String json) {
        return new SchoolInfoWidget(JsonParser.parseString(json).getAsJsonObject(), null);
    }

    static String text (ViewGroup group, int index) {
        return ((TextView) group.getChildAt(index)).getText().toString();
    }

    @Test
    public void schoolsWithRatingOrNoRatingThenDisclaimer () {
        SchoolInfoWidget widget = widget("{\"title\":\"Schools\",\"disclaimer\":\"School data is approximate\",\"schools\":["
                + "{\"name\":\"Lincoln Elementary\",\"subtitle\":\"K-5\",\"description\":\"Public\",\"rating\":8},"
                + "{\"subtitle\":\"unnamed, dropped\"},"
                + "{\"name\":\"Oak High\",\"description\":\"Private\"}]}");
        assertTrue(widget.hasContent());

        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        ViewGroup view = (ViewGroup) widget.createView(activity.getLayoutInflater());
        activity.setContentView(view);

        // title, then a row and a divider per school, then the disclaimer
        assertEquals(6, view.getChildCount());
        assertEquals("Schools", text(view, 0));

        ViewGroup lincoln = (ViewGroup) view.getChildAt(1);
        assertEquals("Lincoln Elementary", text(lincoln, 0));
        assertEquals("K-5", text(lincoln, 1));
        assertEquals("Public", text(lincoln, 2));
        assertTrue(lincoln.getChildAt(3) instanceof SchoolRatingView);
        assertEquals("8/10", text(lincoln, 3));

        ViewGroup oak = (ViewGroup) view.getChildAt(3);
        assertEquals(3, oak.getChildCount());
        assertEquals("Oak High", text(oak, 0));
        assertEquals(activity.getString(R.string.details_school_no_rating_text), text(oak, 2));

        assertEquals("School data is approximate", text(view, 5));
    }

    @Test
    public void disclaimerAndSchoolsAreBothRequired () {
        assertFalse(widget("{\"schools\":[{\"name\":\"A\"}]}").hasContent());
        assertFalse(widget("{\"disclaimer\":\"d\",\"schools\":[{\"rating\":3}]}").hasContent());
    }
}
