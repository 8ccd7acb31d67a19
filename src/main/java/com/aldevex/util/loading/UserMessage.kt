/*
 * Names the kinds of failure message a screen can show, from generic ones to update-specific ones.
 */
package com.aldevex.util.loading

/** The message shown for a failure. */
enum class UserMessage {
    GENERIC,
    GENERIC_ERROR,
    LOAD_ERROR,
    UPDATE_FAILED,
    UPDATE_CONTACT_FAILED
}
