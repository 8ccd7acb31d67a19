/*
 * Checks two mappers against the stub backend: the office records that MlsSwitcher loads, and the
 * FilterCriteria of a saved search fetched over HTTP. setUp starts the stub server and points the
 * app at it before every test, so both tests read the stub's fixture data. The helper criteria
 * builds a request URL from the base URL and a search id, then parses the response with a fresh
 * mapper.
 */
package com.aldevex.mappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.http.BaseHttpService;
import com.aldevex.models.Office;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.stub.StubBackend;
import com.aldevex.util.MlsSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class OfficeAndCriteriaMapperTest {

    @Before
    public void setUp() {
        // Each test depends on the stub running and on the app's base URL already pointing at it.
        StubBackend.start().pointApp();
    }

    @Test
    public void registersEachOfficeUnderItsMls() throws Exception {
        // Loading happens here, before any getOffice lookup by number.
        MlsSwitcher.initialize();

        Office harbor = MlsSwitcher.getInstance().getOffice(1);
        assertEquals("AldeVex Realty Harbor", harbor.getOfficeFullName());
        assertEquals("Portsmouth", harbor.getCity());
        assertNull(harbor.getBrokerLogo());
        assertEquals("https://img.estateportal.example/logos/hillside.png", MlsSwitcher.getInstance().getOffice(2).getBrokerLogo());
        // An office number with no record yields null rather than throwing.
        assertNull(MlsSwitcher.getInstance().getOffice(7));
    }

    @Test
    public void readsTheCriteriaOfASavedSearch() throws Exception {
        FilterCriteria criteria = criteria("s2");

        assertEquals("Concord", criteria.getSearchTitle());
        CoordinateRegionMinMax box = (CoordinateRegionMinMax) criteria.getMapPolygonRegions().get(0);
        assertEquals(43.21, box.getCenterLatitude(), 1e-9);
        assertEquals(0.1, box.getLongitudeSpan(), 1e-9);
        // An id with no stored criteria maps to null, so callers of the mapper have to check the
        // result.
        assertNull(criteria("s3"));
    }

    /**
     * Requests /saved_searches/criteria/<id> with an empty parameter map and hands the body to a
     * new FilterCriteriaMapper, which sets the result type.
     */
    private static FilterCriteria criteria(String id) throws Exception {
        return BaseHttpService.getInstance().requestWithParams(
                BaseApplication.getBaseUrl() + "/saved_searches/criteria/" + id, new HashMap<>(), new FilterCriteriaMapper());
    }
}
