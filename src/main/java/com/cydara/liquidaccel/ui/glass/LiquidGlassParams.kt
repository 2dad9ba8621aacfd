/*
 * Immutable bundle of glass styling values with defaults; copy() yields variants, and equality
 * compares every field.
 */
package com.cydara.liquidaccel.ui.glass

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class LiquidGlassParams(
    val cornerRadius: Dp = 24.dp,
    val glassAlpha: Float = 0.38f,
    val blurRadius: Dp = 13.dp,
    val refractionHeight: Dp = 30.dp,
    val refractionAmount: Dp = 40.dp,
    val chromaticAberration: Boolean = true,
    val depthEffect: Boolean = false,
)
