/*
 * Sends app log lines to android.util.Log under the single tag in TAG. The long names only forward
 * to the short methods, except error(message), which calls Log.e directly.
 */
package logging

import android.util.Log

/**
 * The app's log, written to android.util.Log under one tag.
 */
object Logger {
    private const val TAG = "AldeVex"

    @JvmStatic fun d(message: String) { Log.d(TAG, message) }
    @JvmStatic fun i(message: String) { Log.i(TAG, message) }
    @JvmStatic fun w(t: Throwable) { Log.w(TAG, t) }
    @JvmStatic fun e(t: Throwable) { Log.e(TAG, t.message, t) }
    @JvmStatic fun e(t: Throwable, message: String) { Log.e(TAG, message, t) }

    @JvmStatic fun debug(message: String) = d(message)
    @JvmStatic fun info(message: String) = i(message)
    /**
     * For example, info("%d items", 3) logs "3 items" at info level.
     */
    @JvmStatic fun info(format: String, vararg args: Any?) = i(String.format(format, *args))
    @JvmStatic fun error(t: Throwable) = e(t)
    @JvmStatic fun error(t: Throwable, message: String) = e(t, message)
    @JvmStatic fun error(message: String) { Log.e(TAG, message) }
    @JvmStatic fun log(message: String) = d(message)
}
