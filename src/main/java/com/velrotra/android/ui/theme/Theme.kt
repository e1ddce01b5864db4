/*
 * Selects one of two complete palettes from a single dark-mode flag and installs it for a
 * composable subtree: a Material color scheme plus the StatusColors and Surfaces sets that
 * ColorScheme lacks. VelrotraTheme is the entry point. It picks the status and surface sets,
 * publishes them through composition locals, then wraps the content in MaterialTheme with the
 * matching scheme and the shared shapes and typography. The private LightColors and DarkColors
 * schemes are reachable only from this file, and only VelrotraTheme reads them.
 */
package com.velrotra.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Background is Zinc100 while surface is white, so surfaces stand out against the screen
 * background.
 */
private val LightColors = lightColorScheme(
    primary = PurplePrimaryDark,
    onPrimary = Color.White,
    primaryContainer = BrandLavender,
    onPrimaryContainer = BrandInk,
    secondary = CyanAccentDark,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCFFAFE),
    onSecondaryContainer = Color(0xFF164E63),
    tertiary = Zinc600,
    onTertiary = Color.White,
    tertiaryContainer = Zinc200,
    onTertiaryContainer = Zinc900,
    background = Zinc100,
    onBackground = Zinc900,
    surface = Color.White,
    onSurface = Zinc900,
    surfaceVariant = Zinc100,
    onSurfaceVariant = Zinc600,
    surfaceTint = PurplePrimaryDark,
    inverseSurface = Zinc900,
    inverseOnSurface = Zinc50,
    inversePrimary = PurplePrimaryLight,
    surfaceBright = Color.White,
    surfaceDim = Zinc200,
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Zinc50,
    surfaceContainer = Zinc100,
    surfaceContainerHigh = Zinc200,
    surfaceContainerHighest = Zinc300,
    error = ErrorRedDark,
    onError = Color.White,
    errorContainer = Red100,
    onErrorContainer = Red900,
    outline = Zinc400,
    outlineVariant = Zinc200,
    scrim = Color.Black,
)

/**
 * This mirrors LightColors with the purple pair swapped. Here primary is PurplePrimaryLight and
 * inversePrimary is PurplePrimaryDark, the reverse of the light scheme.
 */
private val DarkColors = darkColorScheme(
    primary = PurplePrimaryLight,
    onPrimary = BrandInk,
    primaryContainer = PurplePrimaryDark,
    onPrimaryContainer = Color(0xFFEDE4F9),
    secondary = CyanAccentLight,
    onSecondary = Color(0xFF06363F),
    secondaryContainer = Color(0xFF155E75),
    onSecondaryContainer = Color(0xFFCFFAFE),
    tertiary = Zinc400,
    onTertiary = Zinc900,
    tertiaryContainer = Zinc700,
    onTertiaryContainer = Zinc200,
    background = SiteBackground,
    onBackground = SiteText,
    surface = SiteCard,
    onSurface = SiteText,
    surfaceVariant = Color(0xFF1C1C1F),
    onSurfaceVariant = SiteTextMuted,
    surfaceTint = PurplePrimaryLight,
    inverseSurface = SiteText,
    inverseOnSurface = Zinc900,
    inversePrimary = PurplePrimaryDark,
    surfaceBright = SiteElevated,
    surfaceDim = Color(0xFF060607),
    surfaceContainerLowest = Color(0xFF060607),
    surfaceContainerLow = Color(0xFF0F0F11),
    surfaceContainer = SiteCard,
    surfaceContainerHigh = Color(0xFF1A1A1D),
    surfaceContainerHighest = Color(0xFF1E1E22),
    error = ErrorRed,
    onError = Color(0xFF450A0A),
    errorContainer = Red800,
    onErrorContainer = Red200,
    outline = Zinc700,
    outlineVariant = SiteBorder,
    scrim = Color.Black,
)

/**
 * darkTheme defaults to the system setting, so callers pass it only to force a mode. Because the
 * default is read during composition, a change in the system setting recomposes the subtree with
 * the other palette.
 */
@Composable
fun VelrotraTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // All three palette choices key off the same darkTheme value, so status colors, surfaces and
    // the Material scheme always come from one mode. Choosing any of them separately could mix
    // light and dark roles on one screen.
    val statusColors = if (darkTheme) DarkStatusColors else LightStatusColors
    val surfaces = if (darkTheme) DarkSurfaces else LightSurfaces

    // Content reads these values through LocalStatusColors.current and LocalSurfaces.current. Code
    // composed outside this provider does not see these values.
    CompositionLocalProvider(
        LocalStatusColors provides statusColors,
        LocalSurfaces provides surfaces,
    ) {
        // MaterialTheme is nested inside the provider, so content sees the Material scheme
        // together with the extra status and surface roles.
        val colorScheme = if (darkTheme) DarkColors else LightColors
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = VelrotraShapes,
            typography = VelrotraTypography,
            content = content,
        )
    }
}
