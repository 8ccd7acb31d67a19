// Stand-in for com.google.android.material:compose-theme-adapter (not served here): MdcTheme
// builds the Compose MaterialTheme from the context theme's primary and surface colours.
package com.google.android.material.composethemeadapter

import android.util.TypedValue
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Reads only the primary and background colours and keeps the other colours, typography and shapes
 * at Compose defaults, unlike the library's MdcTheme.
 */
@Composable
fun MdcTheme(content: @Composable () -> Unit) {
    val theme = LocalContext.current.theme
    val colors = remember(theme) {
        fun attr(id: Int, default: Color): Color {
            val v = TypedValue()
            return if (theme.resolveAttribute(id, v, true) && v.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
                v.type <= TypedValue.TYPE_LAST_COLOR_INT) Color(v.data) else default
        }
        val defaults = Colors()
        Colors(
            primary = attr(android.R.attr.colorPrimary, defaults.primary),
            background = attr(android.R.attr.colorBackground, defaults.background)
        )
    }
    MaterialTheme(colors = colors, content = content)
}
