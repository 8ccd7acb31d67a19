/*
 * Wraps content in MaterialTheme with AppColors, the default Material type scale and an 8dp
 * rounded medium shape, which the option dialog's Card uses for its corners.
 */
package com.aldevex.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Shapes
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Only primary, onPrimary, surface and onSurface are given; the dialog draws with surface and
 * onSurface.
 */
private val AppColors = Colors(
    primary = Color(0xFF0B5FA5),
    onPrimary = Color.White,
    surface = Color.White,
    onSurface = Color(0xFF212121)
)

/** The app's Compose theme: brand colours, default type scale, rounded dialog corners. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colors = AppColors,
        typography = Typography(),
        shapes = Shapes(medium = RoundedCornerShape(8.dp)),
        content = content
    )
}
