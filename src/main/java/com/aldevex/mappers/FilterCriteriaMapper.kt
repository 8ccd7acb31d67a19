/*
 * Reads a response stream as text, parses it as a JSON object and builds a FilterCriteria from its
 * nested "criteria" object through FilterCriteriaConverter. The companion helper does the
 * extraction, and parse adds stream reading and error handling around it.
 */
package com.aldevex.mappers

import logging.Logger
import com.aldevex.FilterCriteria
import com.aldevex.apis.ApiClient
import com.aldevex.http.FilterCriteriaConverter
import com.aldevex.http.ResponseParser
import org.json.JSONObject
import java.io.InputStream

class FilterCriteriaMapper : ResponseParser<FilterCriteria?> {

    companion object FilterCriteriaMapperCompanion  {
        fun toFilterCriteria(savedSearchObject: JSONObject): FilterCriteria? {
            // Without a "criteria" key the result is null rather than an empty criteria.
            if (savedSearchObject.has("criteria")) {
                val criteriaObject = savedSearchObject.getJSONObject("criteria")
                return FilterCriteriaConverter.fromJson(criteriaObject)
            }

            return null
        }
    }

    //region ResponseParser<FilterCriteria?>

    override fun parse(inputStream: InputStream): FilterCriteria? {
        // Any failure, including text that is not a JSON object, is logged and ends in null.
        try {
            val json = ApiClient.readStream(inputStream)
            Logger.d("Json: $json")

            val jo = JSONObject(json)
            return toFilterCriteria(jo)
        } catch(ex: Exception) {
            Logger.e(ex, "Error converting JSON to SavedSearch")
        }

        return null
    }

    //endregion
}
