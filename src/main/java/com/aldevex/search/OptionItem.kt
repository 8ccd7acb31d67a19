package com.aldevex.search

/** One choice of the option dialog; [section] names the section it is listed under, if any. */
data class OptionItem(
    val label: String?,
    val selected: Boolean = false,
    val message: String? = null,
    val section: String? = null
)
