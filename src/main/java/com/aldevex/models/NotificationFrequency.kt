/*
 * toString returns the server's lowercase value, so string templates send that value rather than
 * the constant name.
 */
package com.aldevex.models

/** How often a saved search notifies; toString gives the server's value. */
enum class NotificationFrequency(private val serverValue: String) {
    Never("never"),
    Instant("instant"),
    Daily("daily"),
    Weekly("weekly");

    override fun toString() = serverValue
}
