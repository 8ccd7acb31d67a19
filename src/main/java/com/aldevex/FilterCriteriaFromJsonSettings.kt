package com.aldevex

import com.aldevex.search.CoordinateRegion
import kotlinx.serialization.json.JsonBuilder

/**
 * Settings to use when converting from JSON to a [FilterCriteria].
 */
internal val FilterCriteriaFromJsonSettings: JsonBuilder.() -> Unit = {
    serializersModule = CoordinateRegion.serializersModule()
    isLenient = true
    ignoreUnknownKeys = true
}
