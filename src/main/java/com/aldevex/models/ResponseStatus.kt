/*
 * isSuccess holds only for the exact, case-sensitive status "success"; a null or any other status
 * counts as failure.
 */
package com.aldevex.models

/**
 * The server's answer to a submitted request: {"status","message","error_message"}.
 */
class ResponseStatus(
    var status: String? = null,
    var message: String? = null,
    var errorMessage: String? = null
) {
    fun isSuccess() = status == "success"
}
