package com.aldevex

import com.aldevex.search.CoordinateRegion
import kotlinx.serialization.json.JsonBuilder

/**
 * Settings to use when converting from a [FilterCriteria] to JSON.
 */
internal val FilterCriteriaToJsonSettings: JsonBuilder.() -> Unit = {
    serializersModule = CoordinateRegion.serializersModule()
    isLenient = true
    ignoreUnknownKeys = true
}
