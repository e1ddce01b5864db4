package com.velrotra.android.ui.theme

import androidx.compose.ui.graphics.Brush

/** Brand's primary linear gradient (primary -> primaryDark). */
object BrandGradient {
    /**
     * Getters, not stored values: list and brush are rebuilt on every access.
     */
    val colors get() = listOf(PurplePrimary, PurplePrimaryDark)
    val brush get() = Brush.linearGradient(colors)
}
