/*
 * Pairs a vector icon with its text label for one tab.
 */
package com.cydara.liquidaccel.ui.glass

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavTabItem(val icon: ImageVector, val label: String)
