// Stand-in for androidx.compose.material:material (not served here): Surface, Card, Text,
// TextButton, Divider, Checkbox and CheckboxDefaults, drawn and made clickable with Compose
// foundation/ui. Only the parameters this project passes.
package androidx.compose.material

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun Surface(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    color: Color = MaterialTheme.colors.surface,
    contentColor: Color = contentColorFor(color),
    elevation: Dp = 0.dp,
    content: @Composable () -> Unit
) {
    // No elevation overlay is blended into the colour, which Material applies to the surface
    // colour in a dark theme.
    Box(
        modifier.shadow(elevation, shape, clip = false).background(color, shape).clip(shape),
        propagateMinConstraints = true
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor, content = content)
    }
}

@Composable
fun Card(
    modifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.medium,
    backgroundColor: Color = MaterialTheme.colors.surface,
    contentColor: Color = contentColorFor(backgroundColor),
    elevation: Dp = 1.dp,
    content: @Composable () -> Unit
) = Surface(modifier, shape, backgroundColor, contentColor, elevation, content)

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current
) {
    val textColor = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current } }
    BasicText(text, modifier, style.merge(TextStyle(color = textColor)))
}

private inline fun Color.takeOrElse(block: () -> Color): Color = if (this != Color.Unspecified) this else block()

@Composable
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    val colors = MaterialTheme.colors
    // The row has no centred arrangement, so content narrower than the 64 dp minimum sits at the
    // start, where Material's button centres it.
    Row(
        modifier
            .clip(MaterialTheme.shapes.small)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .defaultMinSize(minWidth = 64.dp, minHeight = 36.dp)
            .padding(PaddingValues(horizontal = 8.dp, vertical = 8.dp)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val color = if (enabled) colors.primary else colors.onSurface.copy(alpha = 0.38f)
        CompositionLocalProvider(
            LocalContentColor provides color,
            LocalTextStyle provides MaterialTheme.typography.button
        ) { content() }
    }
}

@Composable
fun Divider(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colors.onSurface.copy(alpha = 0.12f),
    thickness: Dp = 1.dp
) {
    // Hairline is one physical pixel, as in Material
    val height = if (thickness == Dp.Hairline) (1f / LocalDensity.current.density).dp else thickness
    Box(modifier.fillMaxWidth().height(height).background(color))
}

@Immutable
class CheckboxColors(val checkedColor: Color, val uncheckedColor: Color, val checkmarkColor: Color)

object CheckboxDefaults {
    @Composable
    fun colors(
        checkedColor: Color = MaterialTheme.colors.primary,
        uncheckedColor: Color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
        checkmarkColor: Color = MaterialTheme.colors.surface
    ) = CheckboxColors(checkedColor, uncheckedColor, checkmarkColor)
}

@Composable
fun Checkbox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: CheckboxColors = CheckboxDefaults.colors()
) {
    // No 48 dp minimum touch target is added here, unlike Material's clickable Checkbox.
    val toggle = if (onCheckedChange != null) {
        Modifier.toggleable(
            value = checked,
            interactionSource = remember { MutableInteractionSource() },
            indication = androidx.compose.foundation.LocalIndication.current,
            enabled = enabled,
            role = Role.Checkbox,
            onValueChange = onCheckedChange
        )
    } else Modifier
    // The colours ignore enabled, so a disabled box looks like an enabled one, where Material
    // switches to its disabled colours.
    val box = if (checked) colors.checkedColor else colors.uncheckedColor
    val shape = RoundedCornerShape(2.dp)
    Box(modifier.then(toggle).padding(2.dp)) {
        Box(
            Modifier.size(20.dp).padding(2.dp)
                .border(2.dp, box, shape)
                .background(if (checked) box else Color.Transparent, shape)
                .drawBehind {
                    if (checked) {
                        val w = size.width
                        val stroke = 2.dp.toPx()
                        drawLine(colors.checkmarkColor, Offset(w * 0.2f, w * 0.5f), Offset(w * 0.42f, w * 0.72f), stroke)
                        drawLine(colors.checkmarkColor, Offset(w * 0.42f, w * 0.72f), Offset(w * 0.8f, w * 0.3f), stroke)
                    }
                }
        )
    }
}
