package com.cydara.liquidaccel.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydara.liquidaccel.ui.glassSurface
import com.cydara.liquidaccel.ui.theme.AccentBlue
import com.cydara.liquidaccel.ui.theme.InkSecondary
import com.kyant.backdrop.Backdrop
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Bottom bar of glass with a glass indicator under the current tab. A tap on a tab, or a drag of
 * the indicator released nearer another tab, selects that tab; the indicator bounces there.
 */
@Composable
internal fun LiquidGlassNavBar(
    backdrop: Backdrop?,
    items: List<NavTabItem>,
    currentIndex: Int,
    onIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val selected = remember { mutableIntStateOf(currentIndex) }
    val damped = remember { DampedDragAnimation(scope, currentIndex.toFloat()) }
    val offsetAnimation = remember { Animatable(0f) }
    LaunchedEffect(currentIndex) { syncNavIndex(currentIndex, selected) }
    LaunchedEffect(Unit) { observeNavIndex(selected, damped, onIndexChange) }

    BoxWithConstraints(
        modifier.padding(horizontal = 20.dp, vertical = 12.dp).fillMaxWidth().height(64.dp)
            .glassSurface(backdrop, RoundedCornerShape(50)),
    ) {
        val tabWidthPx = with(LocalDensity.current) { maxWidth.toPx() } / items.size
        Box(
            Modifier.width(maxWidth / items.size).fillMaxHeight()
                .offset { IntOffset((damped.value * tabWidthPx + offsetAnimation.value).roundToInt(), 0) }
                .padding(4.dp)
                .glassSurface(backdrop, RoundedCornerShape(50), AccentBlue.copy(alpha = 0.16f)),
        )
        Row(
            Modifier.fillMaxSize().pointerInput(items.size) {
                inspectDragGestures(
                    onDragStart = {},
                    onDragEnd = {
                        val target = ((damped.value * tabWidthPx + offsetAnimation.value) / tabWidthPx)
                            .roundToInt().coerceIn(0, items.size - 1)
                        applyNavIndex(target, selected)
                        scope.launch { springBackOffset(offsetAnimation) }
                    },
                    onDragCancel = { scope.launch { springBackOffset(offsetAnimation) } },
                    onDrag = { _, dragAmount -> scope.launch { applyDragDelta(offsetAnimation, dragAmount) } },
                )
            },
        ) {
            items.forEachIndexed { i, item ->
                val tint = if (i == selected.intValue) AccentBlue else InkSecondary
                Column(
                    Modifier.weight(1f).fillMaxHeight().clickable(role = Role.Tab) { applyNavIndex(i, selected) },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(item.icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
                    Text(item.label, color = tint, fontSize = 11.sp)
                }
            }
        }
    }
}
