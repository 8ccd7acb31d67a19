/*
 * Declares only UNKNOWN__, whose rawValue string is identical to its constant name.
 */
package com.aldevex.type

/**
 * The GraphQL enum PushNotificationTarget. Its server values are not known here, so only the
 * fallback Apollo gives every enum is declared.
 */
enum class PushNotificationTarget(val rawValue: String) {
  UNKNOWN__("UNKNOWN__")
}
