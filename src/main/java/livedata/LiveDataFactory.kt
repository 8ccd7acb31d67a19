/*
 * Wraps a fixed value in a LiveData so it can be passed wherever an observable is expected.
 */
package livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object LiveDataFactory {
    /** A LiveData that already holds [value]. */
    fun <T> of(value: T): LiveData<T> = MutableLiveData(value)
}
