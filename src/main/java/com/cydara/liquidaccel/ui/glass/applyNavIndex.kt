/*
 * Writing index here is what observeNavIndex reacts to, if the value changed.
 */
package com.cydara.liquidaccel.ui.glass

import androidx.compose.runtime.MutableIntState

internal fun applyNavIndex(index: Int, currentIndex: MutableIntState) { currentIndex.intValue = index }
