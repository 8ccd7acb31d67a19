/*
 * Converts FilterCriteria to and from org.json JSONObjects by going through their string form,
 * with a kotlinx.serialization Json instance for each direction, each built from its own settings.
 * A decoding failure is logged and returned as null instead of thrown.
 */
package com.aldevex.http

import com.aldevex.FilterCriteria
import com.aldevex.FilterCriteriaFromJsonSettings
import com.aldevex.FilterCriteriaToJsonSettings
import kotlinx.serialization.json.Json
import logging.Logger
import org.json.JSONObject

/** FilterCriteria to and from the server's JSON. */
object FilterCriteriaConverter {
    private val reader = Json(builderAction = FilterCriteriaFromJsonSettings)
    private val writer = Json(builderAction = FilterCriteriaToJsonSettings)

    /** Null when the JSON does not describe criteria. */
    @JvmStatic
    fun fromJson(json: JSONObject): FilterCriteria? =
        try {
            // kotlinx.serialization reports malformed or mismatching JSON as
            // SerializationException, a subclass of IllegalArgumentException, so the catch below
            // covers it.
            reader.decodeFromString(FilterCriteria.serializer(), json.toString())
        } catch (e: IllegalArgumentException) {
            Logger.e(e, "Error converting JSON to FilterCriteria")
            null
        }

    @JvmStatic
    fun toJson(criteria: FilterCriteria): JSONObject =
        JSONObject(writer.encodeToString(FilterCriteria.serializer(), criteria))
}
