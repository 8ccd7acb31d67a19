/*
 * Immutable record of each request's latest Result and the indicator showing it; with returns a
 * new map instead of changing this one. The loading flag and the element are worked out once, at
 * construction.
 */
package com.aldevex.util.loading

import state.BooleanResponse
import state.Result
import status.LoadingStatus

/**
 * The latest Result per request key. A request is loading while its entry holds
 * BooleanResponse(true) set with a LoadingUIElement; [loadingUIElement] is the element of the
 * request that started loading last, or else the element of the last entry set with one.
 */
class LoadingStatusMap(
    private val entries: Map<String, LoadingStatus<Result>> = emptyMap(),
    private val elements: Map<String, LoadingUIElement> = emptyMap(),
    private val lastElement: LoadingUIElement? = null
) {
    /**
     * Kotlin's map plus and minus keep insertion order, so the last match is the most recently set
     * loading request. If A and then B start loading, B's element wins; once B is set without an
     * element, A's is used.
     */
    private val loadingKey: String? = elements.keys.lastOrNull { key ->
        (entries[key]?.value as? BooleanResponse)?.value == true
    }

    val loading: Boolean = loadingKey != null

    val loadingUIElement: LoadingUIElement? = loadingKey?.let { elements[it] } ?: lastElement

    operator fun get(key: String): LoadingStatus<Result>? = entries[key]

    fun with(key: String, result: Result, element: LoadingUIElement?): LoadingStatusMap = LoadingStatusMap(
        entries + (key to LoadingStatus(result)),
        if (element != null) elements - key + (key to element) else elements - key,
        element ?: lastElement
    )
}
