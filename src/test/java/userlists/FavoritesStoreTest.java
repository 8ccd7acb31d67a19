/*
 * Tests that the favourites store keeps the server and its own state in line, running under
 * Robolectric against the stub backend. The listener records each change as the MLS number plus
 * "+" or "-", and each refusal as the bare number. await polls until enough events have arrived in
 * total. The test expects one refused add, then an accepted add and remove, leaving the server's
 * favorites list empty.
 */
package userlists;

import android.os.Looper;

import com.aldevex.BaseApplication;
import com.aldevex.stub.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesStoreTest {

    final List<String> changed = new ArrayList<>(), refused = new ArrayList<>();

    final FavoritesListener listener = new FavoritesListener() {
        @Override
        public void onFavoritesChanged(FavoritesChange change) {
            changed.add(change.mlsNumber + (change.added ? "+" : "-"));
        }

        @Override
        public void onFavoriteError(Exception ex, String mlsNumber) {
            refused.add(mlsNumber);
        }
    };

    /**
     * Polls up to 250 times at 20 ms (about 5 s) until changes plus refusals reach events, idling
     * the main looper so posted callbacks run; on timeout it returns quietly and the asserts fail.
     */
    void await(int events) throws InterruptedException {
        for (int i = 0; i < 250 && changed.size() + refused.size() < events; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void acceptedChangesReachServer_refusedOneIsUndone() throws Exception {
        StubBackend backend = StubBackend.start().pointApp();
        FavoritesStore store = new FavoritesStore();
        store.addListener(listener);

        // signed out: the server refuses and the favourite is taken back
        assertTrue(store.add(3, "R1"));
        await(1);
        assertEquals(List.of("R1"), refused);
        assertFalse(store.isFavorite("R1"));

        // Once a token is stored, the next add is expected to be accepted; the counts passed to
        // await keep rising because both lists add up.
        BaseApplication.getPreferences().edit().putString("token", "tok-lee-91ab").commit();
        store.add(3, "R2");
        await(2);
        store.remove(3, "R2");
        await(3);
        assertEquals(List.of("R2+", "R2-"), changed);
        assertFalse(store.isFavorite("R2"));
        assertEquals(0, backend.store().list("favorites").length());
    }
}
