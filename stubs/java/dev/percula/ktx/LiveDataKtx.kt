// Stand-in for dev.percula:ktx (not served here): the LiveData and list helpers this project calls.
package dev.percula.ktx

import androidx.lifecycle.MutableLiveData

fun <T> mutableLiveDataOf(value: T): MutableLiveData<T> = MutableLiveData(value)

fun <T> emptyMutableLiveData(): MutableLiveData<T> = MutableLiveData()

/** Clears [list] and fills it with [items], keeping the same list instance. */
fun <T> replaceContents(list: MutableList<T>, items: List<T>) {
    list.clear()
    list.addAll(items)
}

fun <T> MutableList<T>.setAll(items: Collection<T>) = replaceContents(this, items.toList())
