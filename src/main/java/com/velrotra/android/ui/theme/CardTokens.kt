package com.velrotra.android.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Card tokens — card/panel shape, fill, border. */
data class CardTokens(
    val radius: Dp, val fill: Color, val border: Color, val padding: Dp,
)
