// Stand-in for androidx.compose.material:material-ripple (not served here): RippleTheme,
// RippleAlpha and LocalRippleTheme, read by the stand-in Material components' press indication.
package androidx.compose.material.ripple

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

interface RippleTheme {
    @Composable
    fun defaultColor(): Color

    @Composable
    fun rippleAlpha(): RippleAlpha
}

@Immutable
data class RippleAlpha(
    val draggedAlpha: Float,
    val focusedAlpha: Float,
    val hoveredAlpha: Float,
    val pressedAlpha: Float
)

private object DefaultRippleTheme : RippleTheme {
    @Composable
    override fun defaultColor(): Color = LocalContentColor.current

    /**
     * The alphas are fixed here, while Material picks them by theme lightness and content colour
     * luminance.
     */
    @Composable
    override fun rippleAlpha(): RippleAlpha = RippleAlpha(0.16f, 0.24f, 0.08f, 0.24f)
}

val LocalRippleTheme = staticCompositionLocalOf<RippleTheme> { DefaultRippleTheme }
