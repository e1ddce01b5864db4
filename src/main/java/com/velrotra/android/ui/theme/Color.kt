/*
 * Holds the app's fixed colors: brand purples and cyans, dark surface shades, a neutral ramp and
 * status hues. The success and warning hues are grouped into a light and a dark StatusColors set,
 * and LocalStatusColors hands one set down the composition tree.
 */
package com.velrotra.android.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// ---------------------------------------------------------------------------
// Brand palette
// ---------------------------------------------------------------------------
val PurplePrimary = Color(0xFF7D56AB)
val PurplePrimaryDark = Color(0xFF533582)
val PurplePrimaryLight = Color(0xFF9B6FCC)

val CyanAccent = Color(0xFF06B6D4)
val CyanAccentDark = Color(0xFF0891B2)
val CyanAccentLight = Color(0xFF22D3EE)

val BrandLavender = Color(0xFFF0E9F9)

/** Text/icons sitting on a PurplePrimary fill. */
val BrandInk = Color(0xFF24143A)

// ---------------------------------------------------------------------------
// Dark surfaces
// ---------------------------------------------------------------------------
val SiteBackground = Color(0xFF09090B)
val SiteCard = Color(0xFF111113)
val SiteElevated = Color(0xFF18181B)
val SiteBorder = Color(0xFF27272A)
val SiteText = Color(0xFFFAFAFA)
val SiteTextMuted = Color(0xFFA1A1AA)

// Neutral ramp; some steps share their value with a dark surface color.
val Zinc50 = SiteText
val Zinc100 = Color(0xFFF4F4F5)
val Zinc200 = Color(0xFFE4E4E7)
val Zinc300 = Color(0xFFD4D4D8)
/**
 * Takes its value from SiteTextMuted, so editing that dark text color also changes Zinc400, which
 * the light theme uses for disabled button text.
 */
val Zinc400 = SiteTextMuted
val Zinc500 = Color(0xFF71717A)
val Zinc600 = Color(0xFF52525B)
val Zinc700 = Color(0xFF3F3F46)
val Zinc800 = SiteBorder
/**
 * Zinc800 and Zinc900 take their values from SiteBorder and SiteElevated, so editing those dark
 * surfaces also changes light-theme tokens: Zinc900 is the light background text, card text and
 * input border color.
 */
val Zinc900 = SiteElevated

val SuccessGreen = Color(0xFF10B981)
val SuccessGreenDark = Color(0xFF059669)
val SuccessGreenLight = Color(0xFF34D399)
val Emerald100 = Color(0xFFD1FAE5)
val Emerald800 = Color(0xFF065F46)
val Emerald900 = Color(0xFF064E3B)
val WarningAmber = Color(0xFFF59E0B)
val WarningAmberDark = Color(0xFFD97706)
val WarningAmberLight = Color(0xFFFBBF24)
val Amber100 = Color(0xFFFEF3C7)
val Amber800 = Color(0xFF92400E)
val Amber900 = Color(0xFF78350F)
val ErrorRed = Color(0xFFEF4444)
val ErrorRedDark = Color(0xFFDC2626)
val Red100 = Color(0xFFFEE2E2)
val Red200 = Color(0xFFFECACA)
val Red800 = Color(0xFF991B1B)
val Red900 = Color(0xFF7F1D1D)

/**
 * Light set: the darker hues carry white content, while the containers use the pale 100 tints with
 * 900 text.
 */
val LightStatusColors =
    StatusColors(
        success = SuccessGreenDark,
        onSuccess = Color.White,
        successContainer = Emerald100,
        onSuccessContainer = Emerald900,
        warning = WarningAmberDark,
        onWarning = Color.White,
        warningContainer = Amber100,
        onWarningContainer = Amber900,
    )

/**
 * Dark set reverses the pairing: the lighter hues carry 900 content, and the 800 containers carry
 * 100 text.
 */
val DarkStatusColors =
    StatusColors(
        success = SuccessGreenLight,
        onSuccess = Emerald900,
        successContainer = Emerald800,
        onSuccessContainer = Emerald100,
        warning = WarningAmberLight,
        onWarning = Amber900,
        warningContainer = Amber800,
        onWarningContainer = Amber100,
    )

/**
 * Static local: reads fall back to LightStatusColors wherever no provider sits above, so dark
 * status colors show only where DarkStatusColors is provided.
 */
val LocalStatusColors = staticCompositionLocalOf { LightStatusColors }
