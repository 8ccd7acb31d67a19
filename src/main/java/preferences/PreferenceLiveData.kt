/*
 * Bridges one SharedPreferences key to LiveData through the read and write functions. The
 * constructor seeds the value, onActive re-reads it and registers a change listener, and setValue
 * writes through the editor before publishing. While observed, the listener is also held in the
 * companion set that all instances share.
 */
package preferences

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * A preference as LiveData: it follows changes of the preference, and setting its value writes
 * the preference.
 */
class PreferenceLiveData<T>(
    private val prefs: SharedPreferences,
    private val key: String,
    private val read: (SharedPreferences) -> T,
    private val write: (SharedPreferences.Editor, T) -> Unit
) : MutableLiveData<T>(read(prefs)) {

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
        if (changed == key) publish(read(prefs))
    }

    /**
     * Goes to MutableLiveData's setValue directly, so a value read from the preference is not
     * written back to it.
     */
    private fun publish(value: T) = super.setValue(value)

    override fun onActive() {
        // Catches changes made while no listener was registered.
        publish(read(prefs))
        // SharedPreferences holds its listeners weakly: keep this one while it is observed
        observed.add(listener)
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onInactive() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        observed.remove(listener)
    }

    override fun setValue(value: T) {
        // For the factories below, which write key, an active instance also hears this write
        // through its listener and publishes the re-read value.
        prefs.edit().also { write(it, value) }.apply()
        super.setValue(value)
    }

    companion object {
        private val observed = mutableSetOf<SharedPreferences.OnSharedPreferenceChangeListener>()

        fun booleanLiveData(prefs: SharedPreferences, key: String, default: Boolean): LiveData<Boolean> =
            PreferenceLiveData(prefs, key, { it.getBoolean(key, default) }, { e, v -> e.putBoolean(key, v) })
    }
}

fun preferenceLiveData(prefs: SharedPreferences, key: String, default: String): MutableLiveData<String> =
    PreferenceLiveData(prefs, key, { it.getString(key, default) ?: default }, { e, v -> e.putString(key, v) })
