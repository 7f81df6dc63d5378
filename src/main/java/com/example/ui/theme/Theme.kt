/*
 * Builds a dark and a light Material 3 color scheme from the palette constants and picks one per
 * call to wrap content in MaterialTheme. The choice follows the system dark setting unless the
 * caller passes darkTheme.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Any color role not named here keeps its darkColorScheme default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = AmberPrimary,
    onPrimary = SlateDarkBackground,
    primaryContainer = AmberPrimaryVariant,
    secondary = TealSecondary,
    onSecondary = SlateDarkBackground,
    background = SlateDarkBackground,
    onBackground = TextWhite,
    surface = SlateDarkSurface,
    onSurface = TextWhite,
    surfaceVariant = SlateDarkSurfaceVariant,
    onSurfaceVariant = TextGray,
    error = RedError,
    outline = DividerGray
)

/**
 * This scheme sets no primaryContainer, so that role keeps the lightColorScheme default.
 */
private val LightColorScheme = lightColorScheme(
    primary = AmberPrimaryLight,
    onPrimary = SlateLightBackground,
    secondary = TealSecondaryLight,
    onSecondary = SlateLightBackground,
    background = SlateLightBackground,
    onBackground = TextBlack,
    surface = SlateLightSurface,
    onSurface = TextBlack,
    surfaceVariant = SlateLightSurfaceVariant,
    onSurfaceVariant = TextDarkGray,
    error = RedError,
    outline = DividerLight
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // Typography comes from this package, since it is not imported.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
