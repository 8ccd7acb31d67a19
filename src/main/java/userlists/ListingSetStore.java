/*
 * change updates the local set on the caller's thread and queues send on the single sender thread.
 * send issues the PUT or DELETE. On success it re-applies the change through applied, which posts
 * notifyChanged; on failure it reverts the local set and posts notifyError. load runs on that same
 * thread, so it reads the server only after every change queued before it has been sent.
 * Subclasses supply the list name and turn the two notify hooks into calls on their own listener
 * type.
 */
package userlists;

import android.os.Handler;
import android.os.Looper;

import com.aldevex.BaseApplication;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;

import org.json.JSONArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import logging.Logger;

/**
 * A set of the user's listings kept on the server at {base URL}/user/{list}/{mlsId}/{mlsNumber}
 * (PUT adds, DELETE removes; GET {base URL}/user/{list} gives the whole list). A change is applied
 * here at once and sent in the background; a refused change is undone and reported on the main
 * thread. load() reads the signed-in user's list, reporting the listings that came or went.
 */
abstract class ListingSetStore<L> {

    private final String list;
    /**
     * Synchronized because the caller's thread and the sender thread both read and write it.
     */
    private final Set<String> mlsNumbers = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Copy-on-write so that the main-thread loops can iterate while listeners are added or
     * removed.
     */
    final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /** One change at a time, in the order they were made. */
    private final Executor sender = Executors.newSingleThreadExecutor();

    ListingSetStore(String list) {
        this.list = list;
    }

    /**
     * Hooks called on the main thread, once for each registered listener.
     */
    abstract void notifyChanged(L listener, String mlsNumber, boolean added);

    abstract void notifyError(L listener, Exception ex, String mlsNumber);

    public void addListener(L listener) {
        // Skipping duplicates makes each listener hear each change once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }

    boolean contains(String mlsNumber) {
        return mlsNumbers.contains(mlsNumber);
    }

    /** Applies the change here and sends it; returns the new state. */
    boolean change(int mlsId, String mlsNumber, boolean add) {
        apply(mlsNumber, add);
        // Listeners are not told here; they hear of the change once the server accepts it.
        sender.execute(() -> send(mlsId, mlsNumber, add));
        return add;
    }

    /** Reads the signed-in user's list from the server, in turn with the changes being sent. */
    public void load() {
        sender.execute(() -> {
            try {
                // Each array item must be an object with "mls_number". Anything else throws before
                // any change is applied, so the error is logged and the local set stays as it was.
                JSONArray items = new JSONArray(BaseHttpService.getInstance().requestWithHeaders(BaseApplication.getBaseUrl() + "/user/" + list,
                        headers(), BaseHttpService.HttpMethod.GET, HttpUtils::readStream));
                Set<String> loaded = new HashSet<>();
                for (int i = 0; i < items.length(); i++) {
                    loaded.add(items.getJSONObject(i).getString("mls_number"));
                }
                // Iterates a copy because applied removes from mlsNumbers inside the loop. With a
                // local set of {A, B} and a server list of [B, C], A is reported removed, C is
                // reported added, and nothing is reported for B.
                for (String mlsNumber : new HashSet<>(mlsNumbers)) {
                    if (!loaded.contains(mlsNumber)) {
                        applied(mlsNumber, false);
                    }
                }
                for (String mlsNumber : loaded) {
                    if (!mlsNumbers.contains(mlsNumber)) {
                        applied(mlsNumber, true);
                    }
                }
            } catch (Exception e) {
                Logger.e(e, "The " + list + " list was not loaded");
            }
        });
    }

    private void apply(String mlsNumber, boolean add) {
        if (add) {
            mlsNumbers.add(mlsNumber);
        } else {
            mlsNumbers.remove(mlsNumber);
        }
    }

    /** Applies a change the server holds and reports it on the main thread. */
    private void applied(String mlsNumber, boolean add) {
        apply(mlsNumber, add);
        mainThread.post(() -> {
            for (L listener : listeners) {
                notifyChanged(listener, mlsNumber, add);
            }
        });
    }

    private static Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        // The token stored by LoginSession.save, or an empty one when none is stored.
        headers.put("X-Token", BaseApplication.getPreferences().getString("token", ""));
        return headers;
    }

    private void send(int mlsId, String mlsNumber, boolean add) {
        try {
            String url = BaseApplication.getBaseUrl() + "/user/" + list + "/" + mlsId + "/" + mlsNumber;
            // The response body is ignored; a call that does not throw counts as success.
            BaseHttpService.getInstance().requestWithHeaders(url, headers(),
                    add ? BaseHttpService.HttpMethod.PUT : BaseHttpService.HttpMethod.DELETE, in -> null);
            // applied again, should a load between the change and now have missed it
            applied(mlsNumber, add);
        } catch (Exception e) {
            // Undoes the local change: a failed PUT takes the number out and a failed DELETE puts
            // it back.
            apply(mlsNumber, !add);
            mainThread.post(() -> {
                for (L listener : listeners) {
                    notifyError(listener, e, mlsNumber);
                }
            });
        }
    }
}
