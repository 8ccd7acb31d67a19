/*
 * Serializable registration reply carrying an optional email, null when the key is absent.
 */
package com.aldevex.models

import kotlinx.serialization.Serializable

@Serializable
data class RegistrationResponse(
	val email: String? = null
)
