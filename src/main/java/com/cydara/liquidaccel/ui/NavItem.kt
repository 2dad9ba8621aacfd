/*
 * Holds the text label and vector icon for one navigation entry.
 */
package com.cydara.liquidaccel.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavItem(
    val label: String,
    val icon: ImageVector,
)
