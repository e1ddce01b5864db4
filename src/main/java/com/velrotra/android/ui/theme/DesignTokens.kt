/*
 * Builds the per-theme token sets from the palette colors. The light and dark Surfaces sets feed
 * the input and card tokens field by field, while the button tokens read palette colors directly.
 * Each dark set keeps its light twin's radii, heights and padding. LocalSurfaces passes a Surfaces
 * set down the composition and defaults to the light one.
 */
package com.velrotra.android.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Surface, border and input tokens for the light and dark themes; the
 * button, input and card tokens below derive from them.
 */
val LightSurfaces =
    Surfaces(
        background = Zinc100,
        onBackground = Zinc900,
        card = Color.White,
        onCard = Zinc900,
        cardBorder = Zinc200,
        inputFill = Color.White,
        inputBorder = Zinc900,
        inputBorderFocused = PurplePrimaryDark,
        scrim = PurplePrimaryDark.copy(alpha = 0.7f),
        selectedFill = PurplePrimaryDark,
        inputLabel = PurplePrimaryDark,
    )

/**
 * Inputs fill with SiteElevated, a step above the SiteCard card fill. Focus, label and selected
 * fill switch to PurplePrimaryLight, and the scrim is more transparent, at alpha 0.6 against 0.7
 * in the light set.
 */
val DarkSurfaces =
    Surfaces(
        background = SiteBackground,
        onBackground = SiteText,
        card = SiteCard,
        onCard = SiteText,
        cardBorder = SiteBorder,
        inputFill = SiteElevated,
        inputBorder = SiteText,
        inputBorderFocused = PurplePrimaryLight,
        scrim = PurplePrimaryLight.copy(alpha = 0.6f),
        selectedFill = PurplePrimaryLight,
        inputLabel = PurplePrimaryLight,
    )

val LocalSurfaces = staticCompositionLocalOf { LightSurfaces }

/**
 * minHeight 48.dp matches the Material minimum touch target; radius 14.dp equals
 * VelrotraShapes.medium.
 */
val LightButtonTokens =
    ButtonTokens(
        radius = 14.dp,
        minHeight = 48.dp,
        primaryGradient = listOf(PurplePrimary, PurplePrimaryDark),
        onPrimaryGradient = Color.White,
        secondaryFill = Zinc100,
        secondaryText = Zinc900,
        disabledFill = Zinc200,
        disabledText = Zinc400,
    )

/**
 * The gradient runs one step lighter than the light theme's, and its content color becomes
 * BrandInk, the ink meant for a PurplePrimary fill.
 */
val DarkButtonTokens =
    ButtonTokens(
        radius = 14.dp,
        minHeight = 48.dp,
        primaryGradient = listOf(PurplePrimaryLight, PurplePrimary),
        onPrimaryGradient = BrandInk,
        secondaryFill = Zinc800,
        secondaryText = Zinc100,
        disabledFill = Zinc700,
        disabledText = Zinc500,
    )

/**
 * Only radius and cursor are set here. The other colors come from LightSurfaces, so editing a
 * surface field moves the inputs with it.
 */
val LightInputTokens =
    InputTokens(
        radius = 10.dp,
        fill = LightSurfaces.inputFill,
        border = LightSurfaces.inputBorder,
        borderFocused = LightSurfaces.inputBorderFocused,
        label = LightSurfaces.inputLabel,
        cursor = PurplePrimaryDark,
    )

val DarkInputTokens =
    InputTokens(
        radius = 10.dp,
        fill = DarkSurfaces.inputFill,
        border = DarkSurfaces.inputBorder,
        borderFocused = DarkSurfaces.inputBorderFocused,
        label = DarkSurfaces.inputLabel,
        cursor = PurplePrimaryLight,
    )

/**
 * Radius 20.dp equals VelrotraShapes.large, and input radius 10.dp equals small.
 */
val LightCardTokens =
    CardTokens(
        radius = 20.dp,
        fill = LightSurfaces.card,
        border = LightSurfaces.cardBorder,
        padding = 16.dp,
    )

/**
 * Mirrors LightCardTokens; only fill and border change, and both are taken from DarkSurfaces.
 */
val DarkCardTokens =
    CardTokens(
        radius = 20.dp,
        fill = DarkSurfaces.card,
        border = DarkSurfaces.cardBorder,
        padding = 16.dp,
    )
