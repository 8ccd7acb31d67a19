/*
 * Keeps a map of request states and publishes each new map to its observers; every public method
 * hands change a step that derives the next map from the current one.
 */
package loadingstatus

import android.os.Looper
import androidx.lifecycle.LiveData
import com.aldevex.util.loading.LoadingStatusMap
import com.aldevex.util.loading.LoadingUIElement
import state.Failure
import state.Result

/**
 * The loading state of a screen's requests, by key. [set] marks the request with the
 * default element; [update] with the element given, if any; [post] and [fail] with none.
 * Every change may come from any thread.
 */
class LoadingStatusStore(private val default: LoadingUIElement) : LiveData<LoadingStatusMap>(LoadingStatusMap()) {
    /**
     * This is kept apart from value, which postValue sets only later, so each step builds on the
     * latest map.
     */
    private var current = LoadingStatusMap()

    fun set(key: String, result: Result) = change { it.with(key, result, default) }

    fun update(key: String, result: Result, element: LoadingUIElement? = null) =
        change { it.with(key, result, element) }

    fun post(key: String, result: Result) = change { it.with(key, result, null) }

    fun fail(key: String, failure: Failure) = change { it.with(key, failure, null) }

    fun reset() = change { LoadingStatusMap() }

    private fun change(step: (LoadingStatusMap) -> LoadingStatusMap) {
        val next = synchronized(this) { step(current).also { current = it } }
        // Off the main thread postValue has to be used, and several posts made before it runs
        // deliver only the last map.
        if (Looper.myLooper() == Looper.getMainLooper()) value = next else postValue(next)
    }
}
