package com.aldevex.util

/** {"strings":{"<string resource entry name>":"text"}} */
class RuntimeConfigResponse(val strings: Map<String, String>?)
