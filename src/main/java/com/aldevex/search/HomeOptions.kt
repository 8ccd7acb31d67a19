package com.aldevex.search

import kotlinx.serialization.Serializable

/** Home search options (the smallest form core needs for FilterCriteria). */
class HomeOptions {
    @Serializable
    enum class SearchItem { CURRENT_LOCATION, BOUNDED_SEARCH }
}
