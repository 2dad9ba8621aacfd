/*
 * Defines a fixed color palette, builds a light Material 3 color scheme from part of it, and
 * exposes a composable that applies that scheme to whatever content it wraps.
 */
package com.cydara.liquidaccel.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each value is ARGB hex, so the leading FF makes every color fully opaque.
 */
val AccentBlue = Color(0xFF0088FF)
val AccentBlueSoft = Color(0xFF4DA3FF)
val InkPrimary = Color(0xFF0F172A)
val InkSecondary = Color(0xFF64748B)
val GlassTop = Color(0xFFFFFFFF)
val BlobBlue = Color(0xFFBFE0FF)
val BlobCyan = Color(0xFFC9F0EC)
val BlobGold = Color(0xFFFFF3D6)

/**
 * Roles not set here keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = AccentBlue,
    onPrimary = Color.White,
    secondary = InkSecondary,
    background = Color.White,
    onBackground = InkPrimary,
    surface = Color.White,
    onSurface = InkPrimary,
)

@Composable
fun LiquidAccelTheme(content: @Composable () -> Unit) {
    // Always applies LightColors, so the system dark mode setting does not change these colors.
    MaterialTheme(colorScheme = LightColors, content = content)
}
