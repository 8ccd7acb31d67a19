/*
 * Keeps the recent call lines in one companion deque that every instance shares. record may run on
 * any thread and appends under a lock. show copies the lines and displays them in an AlertDialog.
 */
package viewmodel

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModel
import com.aldevex.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The debug log of the app's recent network calls, shown when the device is shaken. */
class NetworkLogViewModel : ViewModel() {

    fun show(context: Context) {
        // Copied under the lock so that lines recorded while the dialog is built cannot change the
        // list it shows.
        val lines = synchronized(entries) { entries.toList() }
        AlertDialog.Builder(context)
            .setTitle(R.string.network_log_title)
            .setMessage(if (lines.isEmpty()) context.getString(R.string.network_log_empty) else lines.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    companion object {
        private const val MAX_ENTRIES = 50
        private val entries = ArrayDeque<String>()

        /** Adds one call, e.g. "POST https://… 200", keeping the last 50. */
        @JvmStatic
        fun record(entry: String) {
            // A new formatter is made for each call because SimpleDateFormat must not be shared
            // across threads.
            val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            synchronized(entries) {
                entries.addLast("$time $entry")
                // The 51st entry pushes out the oldest one.
                if (entries.size > MAX_ENTRIES) entries.removeFirst()
            }
        }
    }
}
