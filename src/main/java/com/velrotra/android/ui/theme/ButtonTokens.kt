package com.velrotra.android.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Button tokens — button shape/height and role colours. */
data class ButtonTokens(
    val radius: Dp, val height: Dp,
    val gradient: List<Color>, val onGradient: Color,
    val secondaryContainer: Color, val onSecondaryContainer: Color,
    val disabledContainer: Color, val onDisabledContainer: Color,
)
