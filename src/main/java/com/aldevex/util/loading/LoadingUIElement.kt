/*
 * LoadingStatusMap records one of these per request to say which indicator shows its loading
 * state.
 */
package com.aldevex.util.loading

/** The part of a screen that shows a request in progress. */
enum class LoadingUIElement {
    PROGRESS_BAR,
    SWIPE_REFRESH
}
