/*
 * Runs the SecurityManager login on AsyncTask's background thread and turns its outcome into a
 * Boolean for the callback.
 */
package login

import android.os.AsyncTask
import com.aldevex.security.SecurityManager
import logging.Logger

/** Logs in with the given credentials off the main thread; the callback gets the outcome on it. */
class LoginTask(
    private val username: String?,
    private val password: String?,
    private val callback: (Boolean) -> Unit
) : AsyncTask<Void, Void, Boolean>() {

    @Deprecated("AsyncTask")
    override fun doInBackground(vararg params: Void?): Boolean {
        // Finishing the login call without an exception counts as success; any exception is logged
        // and reported as false.
        return try {
            SecurityManager.getInstance().login(username, password)
            true
        } catch (e: Exception) {
            Logger.e(e, "Login failed")
            false
        }
    }

    @Deprecated("AsyncTask")
    override fun onPostExecute(result: Boolean) {
        callback(result)
    }
}
