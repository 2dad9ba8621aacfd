/*
 * Runs animateAndSelect for each later index change; drop(1) skips the value present at start, so
 * no selection fires on first collection.
 */
package com.cydara.liquidaccel.ui.glass

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

internal suspend fun observeNavIndex(currentIndex: MutableIntState, dampedDragAnimation: DampedDragAnimation, onSelect: (Int) -> Unit) { snapshotFlow { currentIndex.intValue }.drop(1).collectLatest { animateAndSelect(it, dampedDragAnimation, onSelect) } }
