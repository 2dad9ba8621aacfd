/*
 * Provides the shared glass styling: default parameters, near-white and near-black container tints
 * at an alpha the caller picks, and an effect block. The effect block multiplies its blur and lens
 * sizes by the strengths it reads from AppState each time it runs.
 */
package com.cydara.liquidaccel.ui.glass

import androidx.compose.ui.graphics.Color
import com.kyant.backdrop.BackdropEffectScope
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.cydara.liquidaccel.data.AppState

val DefaultGlassParams = LiquidGlassParams()

/**
 * The alpha replaces the colour's own opacity, so 0.5 gives a half-transparent tint.
 */
fun lightContainerColor(alpha: Float): Color = Color(0xFFFAFAFA).copy(alpha = alpha)

fun darkContainerColor(alpha: Float): Color = Color(0xFF121212).copy(alpha = alpha)

/** Shared vibrancy + blur + lens stack, scaled by the global effect strengths. */
fun glassEffects(params: LiquidGlassParams): BackdropEffectScope.() -> Unit = {
    vibrancy()
    blur(AppState.blurStrength * params.blurRadius.toPx())
    lens(
        AppState.lensStrength * params.refractionHeight.toPx(),
        AppState.lensStrength * params.refractionAmount.toPx(),
        depthEffect = params.depthEffect,
        chromaticAberration = params.chromaticAberration,
    )
}
