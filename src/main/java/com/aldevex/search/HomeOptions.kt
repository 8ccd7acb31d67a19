/*
 * Holds a kotlinx-serializable enum with two search choices: current location or bounded.
 */
package com.aldevex.search

import kotlinx.serialization.Serializable

/** Home search options. */
class HomeOptions {
    @Serializable
    enum class SearchItem { CURRENT_LOCATION, BOUNDED_SEARCH }
}
