package com.aldevex.models

/** The server's answer to a login: {"status":"success"|..., "token"}. */
class Login(val status: String?, val token: String?)
