/*
 * Parses a JSON array in which each element holds an "mls_id" and an "agent" object, copies the
 * agent's office fields into a new Office and registers it with the MlsSwitcher singleton under
 * that MLS id. The parser works by side effect: the registered offices are its output, and parse
 * hands back null.
 */
package com.aldevex.mappers

import logging.Logger
import com.aldevex.apis.ApiClient
import com.aldevex.http.ResponseParser
import com.aldevex.models.ApiTypeResultList
import com.aldevex.models.Office
import com.aldevex.util.MlsSwitcher
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream

class OfficeResponseMapper : ResponseParser<ApiTypeResultList<Office>> {
    override fun parse(inputStream: InputStream): ApiTypeResultList<Office>? {
        try {
            // Fetched once before the loop, so every office in this response goes to the same
            // instance.
            val mlsSwitcher = MlsSwitcher.getInstance()

            // The body must be a top-level array; an object or malformed text throws and lands in
            // the catch below.
            val json = JSONArray(ApiClient.readStream(inputStream))
            for (i in 0 until json.length()) {
                val item = json[i]
                // A cast failure or a missing "agent" object or "mls_id" stops the whole loop, but
                // offices registered for earlier elements stay registered.
                var jsonAgent = (item as JSONObject).getJSONObject("agent")
                val mlsId = item.getInt("mls_id")
                val office = Office()

                // Each field is copied only when its key is present, so absent keys leave the
                // Office defaults in place.
                if (jsonAgent.has("office_id")) {
                    office.officeId = jsonAgent.getString("office_id")
                }
                if (jsonAgent.has("agent_id")) {
                    office.agentId = jsonAgent.getString("agent_id")
                }
                if (jsonAgent.has("office_full_name")) {
                    office.officeFullName = jsonAgent.getString("office_full_name")
                }
                if (jsonAgent.has("office_phone")) {
                    office.officePhone = jsonAgent.getString("office_phone")
                }
                if (jsonAgent.has("email_address")) {
                    office.emailAddress = jsonAgent.getString("email_address")
                }
                if (jsonAgent.has("address")) {
                    office.address = jsonAgent.getString("address")
                }
                if (jsonAgent.has("city")) {
                    office.city = jsonAgent.getString("city")
                }
                if (jsonAgent.has("state")) {
                    office.state = jsonAgent.getString("state")
                }
                if (jsonAgent.has("zip")) {
                    office.zip = jsonAgent.getString("zip")
                }
                if (jsonAgent.has("country")) {
                    office.country = jsonAgent.getString("country")
                }
                if (jsonAgent.has("broker_logo")) {
                    var logo = jsonAgent.getString("broker_logo")
                    // Blank values and the literal "null" mean there is no logo
                    if (logo == null || logo.isBlank() || logo == "null")
                        logo = null
                    office.brokerLogo = logo
                }

                // Offices are registered per MLS instead of being returned
                mlsSwitcher.addOffice(mlsId, office)
            }
        } catch(ex: Exception) {
            Logger.e(ex, "Error converting JSON to Office")
        }

        // Success and failure both return null, so callers cannot tell them apart from this value.
        return null
    }

    companion object OfficeResponseMapperCompanion  {
        private val TAG = OfficeResponseMapper::class.java.simpleName
    }
}
