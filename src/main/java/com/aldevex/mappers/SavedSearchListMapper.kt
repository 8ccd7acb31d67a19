/*
 * Turns a JSON object whose "saved_search_ids" array holds saved-search objects into an
 * ApiTypeResultList of SavedSearch. The companion's toSavedSearch builds one SavedSearch from a
 * required id and name plus optional permission flags, description, notification frequency and
 * criteria. parse reads the stream, walks the array and collects the results.
 */
package com.aldevex.mappers

import logging.Logger
import com.aldevex.http.FilterCriteriaConverter
import com.aldevex.http.ResponseParser
import com.aldevex.apis.ApiClient
import com.aldevex.models.ApiTypeResultList
import com.aldevex.models.NotificationFrequency
import com.aldevex.models.SavedSearch
import org.json.JSONObject
import java.io.InputStream

class SavedSearchListMapper : ResponseParser<ApiTypeResultList<SavedSearch>> {

    companion object SavedSearchListMapperCompanion  {
        private val TAG = SavedSearchListMapper::class.java.simpleName
        /**
         * "id" and "name" are required, and getString throws without them; every other key is
         * optional and leaves the SavedSearch default when absent.
         */
        fun toSavedSearch(savedSearchObject: JSONObject): SavedSearch {
            val savedSearch = SavedSearch(
                savedSearchObject.getString("id"),
                savedSearchObject.getString("name")
            )

            if (savedSearchObject.has("can_edit")) {
                savedSearch.canEdit = savedSearchObject.getBoolean("can_edit")
            }
            if (savedSearchObject.has("can_edit_name")) {
                savedSearch.canEditName = savedSearchObject.getBoolean("can_edit_name")
            }
            if (savedSearchObject.has("can_delete")) {
                savedSearch.canDelete = savedSearchObject.getBoolean("can_delete")
            }
            if (savedSearchObject.has("criteria_description")) {
                savedSearch.criteriaDescription = savedSearchObject.getString("criteria_description")
            }
            if (savedSearchObject.has("notification_frequency")) {
                val value = savedSearchObject.getString("notification_frequency")
                var found: NotificationFrequency? = null

                // valueOf matches the enum constant name exactly; when it throws, the loop tries
                // each constant's toString instead, so either spelling is accepted.
                try {
                    found = NotificationFrequency.valueOf(value)
                }
                catch (ex: Exception) {
                    for (f in NotificationFrequency.values()) {
                        if (f.toString() == value) {
                            found = f
                            break
                        }
                    }
                }

                // A value matching neither form is dropped, and notificationFrequency stays null.
                if (found != null) {
                    savedSearch.notificationFrequency = found
                }
            }

            if (savedSearchObject.has("criteria")) {
                val criteriaObject = savedSearchObject.getJSONObject("criteria")
                if (criteriaObject != null) {
                    savedSearch.criteria = FilterCriteriaConverter.fromJson(criteriaObject)
                }
            }

            return savedSearch
        }
    }

    //region ResponseParser<ApiTypeResultList<SavedSearch>>

    override fun parse(inputStream: InputStream): ApiTypeResultList<SavedSearch>? {
        // Built outside the try so that whatever was collected before an exception is still
        // returned.
        val savedSearches = mutableListOf<SavedSearch>()

        try {
            val json = ApiClient.readStream(inputStream)
            Logger.d("Json: $json")

            val jo = JSONObject(json)
            // A missing "saved_search_ids" key throws, giving an empty list rather than null.
            val savedSearchList = jo.getJSONArray("saved_search_ids")
            for (i in 0 until savedSearchList.length()) {
                val savedSearchObject = savedSearchList.getJSONObject(i)
                savedSearches.add(toSavedSearch(savedSearchObject))
            }
        } catch(ex: Exception) {
            Logger.e(ex, "Error converting JSON to SavedSearch")
        }

        // Never null here: a failure on the third element, for example, returns a list holding the
        // first two.
        return ApiTypeResultList(savedSearches)
    }

    //endregion
}
