/*
 * Single-method callback, usable as a lambda, that hands over a sign-in token.
 */
package com.aldevex.fragments

/** Receives the token LoginWebFragment reads from a finished sign-in. */
fun interface LoginResultListener {
    fun onLoginResult(token: String)
}
