package com.velrotra.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Background is zinc100 while surface is white, so surfaces stand out against the screen
 * background.
 */
private val LightColors = lightColorScheme(
    primary = purplePrimaryDark,
    onPrimary = Color.White,
    primaryContainer = brandLavender,
    onPrimaryContainer = brandInk,
    secondary = cyanAccentDark,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCFFAFE),
    onSecondaryContainer = Color(0xFF164E63),
    tertiary = zinc600,
    onTertiary = Color.White,
    tertiaryContainer = zinc200,
    onTertiaryContainer = zinc900,
    background = zinc100,
    onBackground = zinc900,
    surface = Color.White,
    onSurface = zinc900,
    surfaceVariant = zinc100,
    onSurfaceVariant = zinc600,
    surfaceTint = purplePrimaryDark,
    inverseSurface = zinc900,
    inverseOnSurface = zinc50,
    inversePrimary = purplePrimaryLight,
    surfaceBright = Color.White,
    surfaceDim = zinc200,
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = zinc50,
    surfaceContainer = zinc100,
    surfaceContainerHigh = zinc200,
    surfaceContainerHighest = zinc300,
    error = errorRedDark,
    onError = Color.White,
    errorContainer = red100,
    onErrorContainer = red900,
    outline = zinc400,
    outlineVariant = zinc200,
    scrim = Color.Black,
)

/**
 * This mirrors LightColors with the purple pair swapped. Here primary is purplePrimaryLight and
 * inversePrimary is purplePrimaryDark, the reverse of the light scheme.
 */
private val DarkColors = darkColorScheme(
    primary = purplePrimaryLight,
    onPrimary = brandInk,
    primaryContainer = purplePrimaryDark,
    onPrimaryContainer = Color(0xFFEDE4F9),
    secondary = cyanAccentLight,
    onSecondary = Color(0xFF06363F),
    secondaryContainer = Color(0xFF155E75),
    onSecondaryContainer = Color(0xFFCFFAFE),
    tertiary = zinc400,
    onTertiary = zinc900,
    tertiaryContainer = zinc700,
    onTertiaryContainer = zinc200,
    background = siteBackground,
    onBackground = siteText,
    surface = siteCard,
    onSurface = siteText,
    surfaceVariant = Color(0xFF1C1C1F),
    onSurfaceVariant = siteTextMuted,
    surfaceTint = purplePrimaryLight,
    inverseSurface = siteText,
    inverseOnSurface = zinc900,
    inversePrimary = purplePrimaryDark,
    surfaceBright = siteElevated,
    surfaceDim = Color(0xFF060607),
    surfaceContainerLowest = Color(0xFF060607),
    surfaceContainerLow = Color(0xFF0F0F11),
    surfaceContainer = siteCard,
    surfaceContainerHigh = Color(0xFF1A1A1D),
    surfaceContainerHighest = Color(0xFF1E1E22),
    error = errorRed,
    onError = Color(0xFF450A0A),
    errorContainer = red800,
    onErrorContainer = red200,
    outline = zinc700,
    outlineVariant = siteBorder,
    scrim = Color.Black,
)

/**
 * darkTheme defaults to the system setting. Passing a value forces one mode regardless of the
 * system.
 */
@Composable
fun VelrotraTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val statusColors = if (darkTheme) darkStatusColors else lightStatusColors
    val surfaces = if (darkTheme) darkSurfaces else lightSurfaces

    // Status colors and surfaces are provided around MaterialTheme so that content can read the
    // extended roles alongside MaterialTheme.colorScheme. All three are picked from the same
    // darkTheme flag, so light and dark roles never mix.
    CompositionLocalProvider(
        LocalStatusColors provides statusColors,
        LocalSurfaces provides surfaces,
    ) {
        val colorScheme = if (darkTheme) DarkColors else LightColors
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = velrotraShapes,
            typography = velrotraTypography,
            content = content,
        )
    }
}
