/*
 * Pairs a search item type with an optional title that can change later; fromType builds one
 * without a title.
 */
package com.aldevex.apis

import com.aldevex.search.HomeOptions
import kotlinx.serialization.Serializable

/** A search-box suggestion. */
@Serializable
class MraSearchItem(val type: HomeOptions.SearchItem, var searchTitle: String? = null) {
    companion object {
        fun fromType(type: HomeOptions.SearchItem) = MraSearchItem(type)
    }
}
