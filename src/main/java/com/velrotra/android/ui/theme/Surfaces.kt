package com.velrotra.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Extended surface roles. ColorScheme only covers background + surface +
 * containers; these named roles live alongside ColorScheme.
 */
data class Surfaces(
    /** Root screen canvas — outermost background, behind all cards/sections. */
    val background: Color,
    val onBackground: Color,
    /** Primary content cards — riding on canvas. */
    val card: Color,
    val onCard: Color,
    /** Card border. */
    val cardBorder: Color,
    /** Dimming behind sheets and dialogs. */
    val scrim: Color,
    /** Fill of a selected control. */
    val selectedFill: Color,
    /** Form input fill. */
    val inputFill: Color,
    /** Input border at rest. */
    val inputBorder: Color,
    /** Input border on focus. */
    val inputBorderFocused: Color,
    /** Input label color. */
    val inputLabel: Color,
)
