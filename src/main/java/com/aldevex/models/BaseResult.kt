package com.aldevex.models

/** The base of the server's result types. */
open class BaseResult
