// Stand-in for androidx.compose.material:material (not served here): MaterialTheme with Colors,
// Typography and Shapes, contentColorFor and the content-color/text-style locals, on Compose
// foundation/ui. Only the members this project calls.
package androidx.compose.material

import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationInstance
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class Colors(
    val primary: Color = Color(0xFF6200EE),
    val onPrimary: Color = Color.White,
    val background: Color = Color.White,
    val onBackground: Color = Color.Black,
    val surface: Color = Color.White,
    val onSurface: Color = Color.Black
)

/**
 * Only sizes and weights are set here. Material's defaults also set letter spacing, such as 0.5 sp
 * for body1 and 1.25 sp for button.
 */
class Typography(
    val h5: TextStyle = TextStyle(fontSize = 24.sp),
    val h6: TextStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium),
    val body1: TextStyle = TextStyle(fontSize = 16.sp),
    val button: TextStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)
)

class Shapes(
    val small: Shape = RoundedCornerShape(4.dp),
    val medium: Shape = RoundedCornerShape(4.dp),
    val large: Shape = RoundedCornerShape(0.dp)
)

val LocalContentColor = compositionLocalOf { Color.Black }
val LocalTextStyle = compositionLocalOf { TextStyle.Default }

private val LocalColors = staticCompositionLocalOf { Colors() }
private val LocalTypography = staticCompositionLocalOf { Typography() }
private val LocalShapes = staticCompositionLocalOf { Shapes() }

object MaterialTheme {
    val colors: Colors
        @Composable @ReadOnlyComposable get() = LocalColors.current
    val typography: Typography
        @Composable @ReadOnlyComposable get() = LocalTypography.current
    val shapes: Shapes
        @Composable @ReadOnlyComposable get() = LocalShapes.current
}

@Composable
fun MaterialTheme(
    colors: Colors = MaterialTheme.colors,
    typography: Typography = MaterialTheme.typography,
    shapes: Shapes = MaterialTheme.shapes,
    content: @Composable () -> Unit
) {
    // Material provides a ripple and its own LocalRippleTheme. This uses the press overlay instead
    // and provides no LocalRippleTheme, so DefaultRippleTheme's colour and alphas apply.
    CompositionLocalProvider(
        LocalColors provides colors,
        LocalTypography provides typography,
        LocalShapes provides shapes,
        LocalContentColor provides colors.onSurface,
        LocalIndication provides PressIndication,
        LocalTextStyle provides typography.body1,
        content = content
    )
}

/** The "on" colour of a theme container colour; the current content colour otherwise. */
@Composable
@ReadOnlyComposable
fun contentColorFor(backgroundColor: Color): Color {
    val c = MaterialTheme.colors
    // Surface is checked before background, where Material checks background first. This matters
    // only when the two are one colour with different "on" colours.
    return when (backgroundColor) {
        c.primary -> c.onPrimary
        c.surface -> c.onSurface
        c.background -> c.onBackground
        else -> LocalContentColor.current
    }
}

/** Stands in for the ripple: a press overlay in the colour and alpha of LocalRippleTheme. */
internal object PressIndication : Indication {
    @Composable
    override fun rememberUpdatedInstance(interactionSource: InteractionSource): IndicationInstance {
        val theme = LocalRippleTheme.current
        val overlay = theme.defaultColor().copy(alpha = theme.rippleAlpha().pressedAlpha)
        val pressed = interactionSource.collectIsPressedAsState()
        return remember(interactionSource, overlay) {
            object : IndicationInstance {
                override fun ContentDrawScope.drawIndication() {
                    drawContent()
                    if (pressed.value && overlay.alpha > 0f) drawRect(overlay)
                }
            }
        }
    }
}
