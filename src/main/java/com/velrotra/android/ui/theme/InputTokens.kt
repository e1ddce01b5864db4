package com.velrotra.android.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Shape and colors of a text input field.
 */
data class InputTokens(
    val radius: Dp,
    val fill: Color,
    val border: Color,
    val borderFocused: Color,
    val label: Color,
    val cursor: Color,
)
