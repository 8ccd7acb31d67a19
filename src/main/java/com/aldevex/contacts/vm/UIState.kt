/*
 * Tracks, per screen-part key, a state object in an immutable map. current is updated at once
 * under the lock, even when the LiveData value is only posted, so get can run ahead of what
 * observers have seen. For example, postState("emails_tab", failure) after setState("main",
 * success) leaves both keys in current immediately.
 */
package com.aldevex.contacts.vm

/** The state of one part (tab) of the contact screen. */
enum class UIState { InProgress, Success, Error }

/** Why a part of the contact screen failed. */
enum class UIErrorCode { ObjectNotFound }

/** The parts of the contact screen that have a state of their own. */
enum class UIStateKey(val value: String) {
    MAIN("main"),
    EMAILS_TAB("emails_tab"),
    CHATS_TAB("chats_tab")
}

/** A part's state, with the error code when it failed. */
data class UIData<T>(val state: UIState, val errorCode: UIErrorCode? = null)

/**
 * The state of each part of the contact screen, by key: a UIData, or a Failure for a failed load.
 * [setState] runs on the main thread; [postState] may run on any thread.
 */
class UIStates : androidx.lifecycle.LiveData<Map<String, Any>>(emptyMap()) {
    private var current: Map<String, Any> = emptyMap()

    operator fun get(key: String): Any? = current[key]

    fun setState(key: String, data: UIData<*>) {
        // Read, merge and store happen under one lock, so concurrent calls never drop each other's
        // keys.
        value = synchronized(this) { (current + (key to data)).also { current = it } }
    }

    fun postState(key: String, state: Any) {
        postValue(synchronized(this) { (current + (key to state)).also { current = it } })
    }
}
