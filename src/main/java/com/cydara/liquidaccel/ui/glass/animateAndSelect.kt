/*
 * Moves the drag animation toward index, then reports index through onSelect.
 */
package com.cydara.liquidaccel.ui.glass

internal fun animateAndSelect(index: Int, dampedDragAnimation: DampedDragAnimation, onSelect: (Int) -> Unit) { dampedDragAnimation.animateToValueWithBounce(index); onSelect(index) }
