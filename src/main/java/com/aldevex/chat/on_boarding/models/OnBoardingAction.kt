/*
 * Each step's evaluate hands itself and the answers so far to the ActionSheetController, and
 * answer builds the next value. fromJson turns the server's action object into the matching
 * subclass. Each subclass has a CREATOR that reads back what this writeToParcel and its own
 * override write. Equality ignores key, so two steps of the same class and step name are equal.
 */
package com.aldevex.chat.on_boarding.models

import android.os.Parcel
import android.os.Parcelable
import com.aldevex.chat.exceptions.ChatPermissionException
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import onboarding.ActionSheetController

/**
 * One step of the server-driven chat on-boarding. [step] names it on the server, [key] is the
 * field its answer is stored under. The answers so far travel as one JSON object (the step's
 * "value"), so the server answers each request from what the user sent.
 */
abstract class OnBoardingAction(val type: ActionType, val step: String?, val key: String?) : Parcelable {

    enum class ActionType { BUTTON, INPUT, REQUEST, PERMISSION, LOGIN }

    /**
     * Performs the step: shows its buttons or input, sends the request, or logs in.
     *
     * @throws ChatPermissionException when the step needs a permission that is not granted
     */
    @Throws(ChatPermissionException::class)
    abstract fun evaluate(value: JsonElement?, sheet: ActionSheetController?)

    /** The value with this step's answer added. */
    fun answer(value: JsonElement?, answer: String): JsonObject {
        // Copies the value rather than changing the caller's object; a null or non-object value
        // starts a fresh object. For example, {"email":"a"} with step "pw", key "password" and
        // answer "x" gives {"email":"a","step":"pw","password":"x"}.
        val result = if (value is JsonObject) value.deepCopy() else JsonObject()
        if (step != null) result.addProperty("step", step)
        if (key != null) result.addProperty(key, answer)
        return result
    }

    override fun equals(other: Any?): Boolean =
        other is OnBoardingAction && other.javaClass == javaClass && other.step == step

    override fun hashCode(): Int = javaClass.hashCode() * 31 + (step?.hashCode() ?: 0)

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(step)
        dest.writeString(key)
    }

    companion object {
        /** The action of a server reply, {"type","step","key",…}; null for an unknown type. */
        @JvmStatic
        fun fromJson(json: JsonObject): OnBoardingAction? {
            val step = json.string("step")
            val key = json.string("key")
            return when (json.string("type")) {
                "BUTTON" -> OnBoardingButtons(step, key, json.getAsJsonArray("buttons")?.map {
                    val button = it.asJsonObject
                    OnBoardingButtons.Button(button.string("label") ?: "", button.string("value") ?: "")
                } ?: emptyList())
                "INPUT" -> OnBoardingInput(step, key, json.string("hint"), json.get("secret")?.asBoolean == true)
                "PERMISSION" -> OnBoardingPermission(step, key, json.getAsJsonArray("permissions")?.map { it.asString } ?: emptyList())
                "LOGIN" -> OnBoardingLogin(step)
                else -> null
            }
        }

        /**
         * An absent field and a JSON null both give null; an object or array value makes asString
         * throw.
         */
        private fun JsonObject.string(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
    }
}
