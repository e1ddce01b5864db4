package com.velrotra.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Extended surface roles. ColorScheme only covers background + surface +
 * containers; these named roles live alongside ColorScheme.
 */
data class Surfaces(
    /** Root screen canvas — outermost background, behind all cards/sections. */
    val canvas: Color,
    val onCanvas: Color,
    /** Primary content cards — riding on canvas. */
    val card: Color,
    val onCard: Color,
    /** Card border. */
    val cardBorder: Color,
    /** Elevated surface. */
    val elevated: Color,
    val onElevated: Color,
    /** Form input fill. */
    val inputFill: Color,
    /** Input border at rest. */
    val inputBorder: Color,
    /** Input border on focus. */
    val inputBorderFocused: Color,
    /** Input label color. */
    val inputLabel: Color,
)
