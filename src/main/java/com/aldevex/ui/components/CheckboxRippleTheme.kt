/*
 * Supplies a transparent ripple colour and zero alpha for every interaction state, so anything
 * under LocalRippleTheme set to it draws no ripple.
 */
package com.aldevex.ui.components

import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material.ripple.RippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** No ripple on the checkbox: its row shows the press. */
object CheckboxRippleTheme : RippleTheme {
    @Composable
    override fun defaultColor(): Color = Color.Transparent

    @Composable
    override fun rippleAlpha(): RippleAlpha = RippleAlpha(0f, 0f, 0f, 0f)
}
