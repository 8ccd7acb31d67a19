/*
 * Reads a response body into a ResponseStatus with status, message and error_message, each null
 * when the key is missing or JSON null.
 */
package com.aldevex.mappers

import com.aldevex.apis.ApiClient
import com.aldevex.http.ResponseParser
import com.aldevex.models.ResponseStatus
import logging.Logger
import org.json.JSONObject
import java.io.InputStream

class ResponseStatusMapper : ResponseParser<ResponseStatus> {

    /**
     * A body that is not a JSON object gives an empty ResponseStatus.
     */
    override fun parse(inputStream: InputStream): ResponseStatus {
        val status = ResponseStatus()
        try {
            val jo = JSONObject(ApiClient.readStream(inputStream))
            // If parsing fails part-way, fields already set keep their values and the rest stay as
            // the ResponseStatus constructor left them. The error is logged, not thrown.
            status.status = if (jo.isNull("status")) null else jo.optString("status")
            status.message = if (jo.isNull("message")) null else jo.optString("message")
            status.errorMessage = if (jo.isNull("error_message")) null else jo.optString("error_message")
        } catch (ex: Exception) {
            Logger.e(ex, "Error converting JSON to ResponseStatus")
        }
        return status
    }
}
