package com.cydara.liquidaccel.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Position of the nav indicator in tab units (0f = first tab). Moving to a tab runs an under-damped
 * spring, so the indicator overshoots a little and settles: the liquid bounce.
 */
class DampedDragAnimation(private val scope: CoroutineScope, initialValue: Float) {
    private val animatable = Animatable(initialValue)
    val value: Float get() = animatable.value

    fun animateToValueWithBounce(index: Int) {
        scope.launch { animatable.animateTo(index.toFloat(), spring(dampingRatio = 0.55f, stiffness = 380f)) }
    }
}
