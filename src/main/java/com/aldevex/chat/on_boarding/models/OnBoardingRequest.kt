/*
 * evaluate passes the collected answers to the sheet's send. post does the blocking HTTP work and
 * turns the JSON reply into a Reply of messages plus the next step built by fromJson. This step
 * has no step name or key, so its parcel, equality and hash rest on the silent flag alone.
 */
package com.aldevex.chat.on_boarding.models

import android.os.Parcel
import android.os.Parcelable
import com.aldevex.BaseApplication
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import onboarding.ActionSheetController
import viewmodel.NetworkLogViewModel
import java.io.IOException

/**
 * Sends the answers so far to the on-boarding endpoint, which replies with messages and the next
 * step. A [silent] request shows no progress row while it runs.
 */
class OnBoardingRequest @JvmOverloads constructor(val silent: Boolean = false) :
    OnBoardingAction(ActionType.REQUEST, null, null) {

    /** A server reply: the messages to show, then the next step (none when the flow has ended). */
    class Reply(val messages: List<String>, val action: OnBoardingAction?)

    override fun evaluate(value: JsonElement?, sheet: ActionSheetController?) {
        sheet?.send(this, value)
    }

    override fun equals(other: Any?): Boolean = other is OnBoardingRequest && other.silent == silent

    override fun hashCode(): Int = if (silent) 1 else 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The base writeToParcel is not called, so the parcel holds no step or key and the CREATOR
        // reads just this one int.
        dest.writeInt(if (silent) 1 else 0)
    }

    companion object {
        /**
         * A single client is shared by all posts.
         */
        private val client = OkHttpClient()

        /** Posts [value] to {base URL}/chat/onboarding (blocking). */
        @JvmStatic
        @Throws(IOException::class)
        fun post(value: JsonElement?): Reply {
            val url = "${BaseApplication.baseUrl}/chat/onboarding"
            // A null value sends {}. Unlike ChatService.call, no authorization header is added.
            val body = (value ?: JsonObject()).toString().toRequestBody("application/json".toMediaType())
            client.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
                NetworkLogViewModel.record("POST $url ${response.code}")
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                // A body that is not a JSON object makes asJsonObject throw IllegalStateException,
                // not IOException.
                val json = JsonParser.parseString(response.body?.string() ?: "").asJsonObject
                val messages = json.getAsJsonArray("messages")?.map { it.asString } ?: emptyList()
                // A missing action gives null, which ends the flow; an unknown type from fromJson
                // also gives null.
                val action = json.getAsJsonObject("action")?.let { OnBoardingAction.fromJson(it) }
                return Reply(messages, action)
            }
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<OnBoardingRequest> {
            override fun createFromParcel(source: Parcel) = OnBoardingRequest(source.readInt() == 1)

            override fun newArray(size: Int): Array<OnBoardingRequest?> = arrayOfNulls(size)
        }
    }
}
