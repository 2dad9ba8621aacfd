/*
 * Copies selectedIndex into currentIndex through applyNavIndex, after which observeNavIndex picks
 * up the change if it differs.
 */
package com.cydara.liquidaccel.ui.glass

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun syncNavIndex(selectedIndex: Int, currentIndex: MutableIntState) { snapshotFlow { selectedIndex }.collectLatest { applyNavIndex(it, currentIndex) } }
