/*
 * The Result types describe request outcomes. LoadingState keeps the latest Result per key in a
 * map that it replaces on every set.
 */
package state

import androidx.lifecycle.LiveData
import com.aldevex.util.loading.UserMessage

/** The outcome of a request: in progress, done with a value, or failed. */
interface Result

class BooleanResponse(val value: Boolean) : Result

class DataResponse<T>(val value: T) : Result

class Failure(val error: Throwable? = null, val message: UserMessage? = null) : Result

/**
 * The latest Result per request key ("contacts_list" ...), for progress and error UI.
 * Set on the main thread.
 */
class LoadingState : LiveData<Map<String, Result>>(emptyMap()) {
    operator fun get(key: String): Result? = value?.get(key)

    fun set(key: String, result: Result) {
        // Building a new map leaves the old one unchanged and replaces any earlier Result under
        // the same key.
        value = (value ?: emptyMap()) + (key to result)
    }
}
