package userlists;

import android.os.Handler;
import android.os.Looper;

import com.aldevex.BaseApplication;
import com.aldevex.http.BaseHttpService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A set of the user's listings kept on the server at {base URL}/user/{list}/{mlsId}/{mlsNumber}
 * (PUT adds, DELETE removes). A change is applied here at once and sent in the background; a
 * refused change is undone and reported on the main thread.
 */
abstract class ListingSetStore<L> {

    private final String list;
    private final Set<String> mlsNumbers = Collections.synchronizedSet(new HashSet<String>());
    final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /** One change at a time, in the order they were made. */
    private final Executor sender = Executors.newSingleThreadExecutor();

    ListingSetStore(String list) {
        this.list = list;
    }

    abstract void notifyChanged(L listener, String mlsNumber, boolean added);

    abstract void notifyError(L listener, Exception ex, String mlsNumber);

    public void addListener(L listener) {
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
        if (add) {
            mlsNumbers.add(mlsNumber);
        } else {
            mlsNumbers.remove(mlsNumber);
        }
        sender.execute(() -> send(mlsId, mlsNumber, add));
        return add;
    }

    private void send(int mlsId, String mlsNumber, boolean add) {
        try {
            String url = BaseApplication.getBaseUrl() + "/user/" + list + "/" + mlsId + "/" + mlsNumber;
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Token", BaseApplication.getPreferences().getString("token", ""));
            BaseHttpService.getInstance().requestWithHeaders(url, headers,
                    add ? BaseHttpService.HttpMethod.PUT : BaseHttpService.HttpMethod.DELETE, in -> null);
            mainThread.post(() -> {
                for (L listener : listeners) {
                    notifyChanged(listener, mlsNumber, add);
                }
            });
        } catch (Exception e) {
            if (add) {
                mlsNumbers.remove(mlsNumber);
            } else {
                mlsNumbers.add(mlsNumber);
            }
            mainThread.post(() -> {
                for (L listener : listeners) {
                    notifyError(listener, e, mlsNumber);
                }
            });
        }
    }
}
