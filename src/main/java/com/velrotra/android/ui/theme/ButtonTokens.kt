package com.velrotra.android.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Button tokens — button shape/height and role colours. */
data class ButtonTokens(
    val radius: Dp, val minHeight: Dp,
    val primaryGradient: List<Color>, val onPrimaryGradient: Color,
    val secondaryFill: Color, val secondaryText: Color,
    val disabledFill: Color, val disabledText: Color,
)
