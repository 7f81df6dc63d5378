/*
 * Holds the app's fixed colors, a dark set, a light set, and shared error and success colors,
 * which Theme.kt maps into Material 3 color schemes.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Dark palette
val SlateDarkBackground = Color(0xFF0F1115)
val SlateDarkSurface = Color(0xFF171A21)
val SlateDarkSurfaceVariant = Color(0xFF202530)
val SlateDarkBorder = Color(0xFF2D3340)

val AmberPrimary = Color(0xFFFFB300)
val AmberPrimaryVariant = Color(0xFFFF8F00)

val TealSecondary = Color(0xFF00BFA5)

val TextWhite = Color(0xFFF5F6F8)
val TextGray = Color(0xFF9097A4)
/**
 * This is the same value as SlateDarkBorder; the dark scheme's outline reads this one.
 */
val DividerGray = Color(0xFF2D3340)

// Light palette
val SlateLightBackground = Color(0xFFF8F9FA)
val SlateLightSurface = Color(0xFFFFFFFF)
val SlateLightSurfaceVariant = Color(0xFFECEFF1)
val AmberPrimaryLight = Color(0xFFF57C00)
val TealSecondaryLight = Color(0xFF00796B)
val TextBlack = Color(0xFF1A1D24)
val TextDarkGray = Color(0xFF546E7A)
val DividerLight = Color(0xFFCFD8DC)

/**
 * Both schemes use this as their error color.
 */
val RedError = Color(0xFFE53935)
val GreenSuccess = Color(0xFF43A047)
