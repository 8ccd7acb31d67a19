/*
 * Checks that MraApi reads a saved search's filter criteria from the StubBackend, and that asking
 * for the criteria of s3 throws AldeVexException.
 */
package api;

import static org.junit.Assert.*;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.stub.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MraApiTest {

    @Test
    public void savedSearchCriteriaOrAnErrorWhenItHasNone() throws Exception {
        // pointApp runs before any MraApi call so that the calls below reach this StubBackend.
        StubBackend.start().pointApp();
        assertEquals("Harbor condos", MraApi.getInstance().getFilterCriteria("s1").getSearchTitle());
        assertThrows(AldeVexException.class, () -> MraApi.getInstance().getFilterCriteria("s3"));
    }
}
