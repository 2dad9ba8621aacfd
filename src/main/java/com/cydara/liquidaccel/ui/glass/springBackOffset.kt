/*
 * Suspends while a critically damped spring returns the offset to zero without overshoot, ending
 * within 0.5 of it.
 */
package com.cydara.liquidaccel.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun springBackOffset(offsetAnimation: Animatable<Float, AnimationVector1D>) { offsetAnimation.animateTo(0f, spring(dampingRatio = 1f, stiffness = 300f, visibilityThreshold = 0.5f)) }
