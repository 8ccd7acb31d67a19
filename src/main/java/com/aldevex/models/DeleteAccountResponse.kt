/*
 * Serializable account-deletion reply; each field is read from its SerialName key, with error
 * taken from error_message, and is null when absent.
 */
package com.aldevex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountResponse(
    @SerialName("status")          val status: String? = null,
    @SerialName("error_message")   val error: String? = null,
    @SerialName("message")         val message: String? = null
)
