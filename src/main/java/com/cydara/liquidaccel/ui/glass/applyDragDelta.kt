/*
 * Adds only the drag's horizontal part to the offset with no animation; snapTo also cancels any
 * running animation.
 */
package com.cydara.liquidaccel.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

internal suspend fun applyDragDelta(offsetAnimation: Animatable<Float, AnimationVector1D>, dragAmount: Offset) { offsetAnimation.snapTo(offsetAnimation.value + dragAmount.x) }
