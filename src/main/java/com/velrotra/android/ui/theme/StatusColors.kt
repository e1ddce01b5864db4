package com.velrotra.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic status colors that ColorScheme doesn't cover (which only has error,
 * not success/warning).
 */
data class StatusColors(
    val success: Color,
    val onSuccess: Color,
    val successContainer: Color,
    val onSuccessContainer: Color,
    val warning: Color,
    val onWarning: Color,
    val warningContainer: Color,
    val onWarningContainer: Color,
)
