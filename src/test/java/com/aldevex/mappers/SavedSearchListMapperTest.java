/*
 * Exercises SavedSearchListMapper, which turns a JSON object holding a saved_search_ids array into
 * SavedSearch values with edit rights, a notification frequency and optional criteria. One test
 * reads the stub server's list through BaseHttpService. Another feeds the mapper an in-memory
 * stream to show how far it gets past a malformed entry. The last sends a parsed search through an
 * Android Parcel to check that its type and fields survive.
 */
package com.aldevex.mappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.aldevex.BaseApplication;
import com.aldevex.http.BaseHttpService;
import com.aldevex.models.NotificationFrequency;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.stub.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavedSearchListMapperTest {

    @Test
    public void readsTheServersSavedSearches() throws Exception {
        // Only this test needs the network stub; the other two parse in-memory JSON.
        StubBackend.start().pointApp();
        List<SavedSearch> list = BaseHttpService.getInstance().requestWithParams(
                BaseApplication.getBaseUrl() + "/saved_searches/aldevex", new HashMap<>(), new SavedSearchListMapper()).getResultList();

        // The fixture holds three searches, listed in the server's array order.
        assertEquals(3, list.size());
        SavedSearch harbor = list.get(0);
        assertEquals("Harbor condos", harbor.toString());
        assertTrue(harbor.getCanEdit() && harbor.getCanEditName() && harbor.getCanDelete());
        assertEquals("Condos near the harbor under 600k", harbor.getCriteriaDescription());
        assertSame(NotificationFrequency.Daily, harbor.getNotificationFrequency());
        // Criteria regions form a mixed list, so the cast names the expected shape: here a polygon
        // of three points.
        CoordinateRegionPolygon region = (CoordinateRegionPolygon) harbor.getCriteria().getMapPolygonRegions().get(0);
        assertEquals(3, region.size());
        assertEquals("600000", harbor.getCriteria().getQueryItems().get(0).getValue());

        assertFalse(list.get(1).getCanEdit());
        assertSame(NotificationFrequency.Weekly, list.get(1).getNotificationFrequency());
        // A search without criteria keeps null rather than an empty FilterCriteria.
        assertNull(list.get(2).getCriteria());
    }

    @Test
    public void keepsTheSearchesBeforeABadItem() {
        // The middle entry has no id, which the mapper treats as a failure.
        String json = "{\"saved_search_ids\":[{\"id\":\"1\",\"name\":\"First\"},{\"name\":\"no id\"},{\"id\":\"3\",\"name\":\"Third\"}]}";
        List<SavedSearch> list = new SavedSearchListMapper()
                .parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))).getResultList();

        // Parsing stops at the bad entry: the first search is kept, and the third is never reached
        // although it is valid.
        assertEquals(1, list.size());
        assertEquals("First", list.get(0).toString());
    }

    @Test
    public void survivesAParcelRoundTripAsASavedSearch() throws Exception {
        // The criteria hold a minmax region, a different region type from the polygon above, so
        // the round trip also covers a non-polygon region.
        String json = "{\"saved_search_ids\":[{\"id\":\"9\",\"name\":\"Lofts\",\"can_delete\":true,\"notification_frequency\":\"instant\","
                + "\"criteria\":{\"searchTitle\":\"Lofts\",\"mapPolygonRegions\":[{\"type\":\"minmax\",\"minLatitude\":1,\"minLongitude\":2,\"maxLatitude\":3,\"maxLongitude\":4}]}}]}";
        SavedSearch search = new SavedSearchListMapper()
                .parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))).getResultList().get(0);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(search, 0);
        // The parcel has to be rewound before reading, or readParcelable would start past the
        // written data.
        parcel.setDataPosition(0);
        // readParcelable needs a class loader to find the written class by name; the test's own
        // loader sees the app classes.
        Object copy = parcel.readParcelable(getClass().getClassLoader());
        parcel.recycle();

        // assertSame on the class, not instanceof, so a subclass or parent type coming back fails
        // the test.
        assertSame(SavedSearch.class, copy.getClass());
        SavedSearch restored = (SavedSearch) copy;
        assertEquals("9", restored.getId());
        assertTrue(restored.getCanDelete());
        assertSame(NotificationFrequency.Instant, restored.getNotificationFrequency());
        assertEquals("Lofts", restored.getCriteria().getSearchTitle());
        assertEquals(1, restored.getCriteria().getMapPolygonRegions().size());
    }
}
