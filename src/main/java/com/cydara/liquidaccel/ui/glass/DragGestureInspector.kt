/*
 * Reports drag gestures through callbacks, and the function itself consumes no pointer changes.
 * Each gesture starts at the first press and follows one pointer id. If that pointer lifts while
 * another is still pressed, it switches to the other pointer. Each gesture ends with exactly one
 * call to onDragEnd or onDragCancel.
 */
package com.cydara.liquidaccel.ui.glass

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChange

suspend fun PointerInputScope.inspectDragGestures(
    onDragStart: (PointerInputChange) -> Unit,
    onDragEnd: (PointerInputChange) -> Unit,
    onDragCancel: () -> Unit,
    onDrag: (PointerInputChange, Offset) -> Unit,
) {
    awaitEachGesture {
        // Watching the Initial pass sees the press before child handlers do, and requireUnconsumed
        // = false keeps the press even if something else already claimed it.
        val initialDown = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val down = awaitFirstDown(requireUnconsumed = false)
        onDragStart(down)
        onDrag(initialDown, Offset.Zero)
        val pointerId = initialDown.id
        var pointer = pointerId
        var endEvent: PointerInputChange? = null
        // If the pointer has already lifted within the same event, the loop is skipped and the
        // gesture reports a cancel.
        if (currentEvent.changes.find { it.id == pointerId }?.pressed == true) {
            while (true) {
                val event = awaitPointerEvent()
                @Suppress("DEPRECATION")
                val dragEvent = event.changes.find { it.id == pointer } ?: break
                if (dragEvent.changedToUpIgnoreConsumed()) {
                    @Suppress("DEPRECATION")
                    val otherDown = event.changes.firstOrNull { it.pressed }
                    if (otherDown == null) {
                        // A consumed release counts as a cancel
                        if (!dragEvent.isConsumed) {
                            endEvent = dragEvent
                        }
                        break
                    }
                    // Another finger is still down, so tracking moves to it instead of ending the
                    // gesture.
                    pointer = otherDown.id
                } else {
                    if (dragEvent.previousPosition != dragEvent.position) {
                        // A move that was consumed elsewhere, for example by a scroll, stops
                        // tracking and reports a cancel.
                        if (dragEvent.isConsumed) {
                            break
                        }
                        if (dragEvent.changedToUpIgnoreConsumed()) {
                            endEvent = dragEvent
                            break
                        }
                        onDrag(dragEvent, dragEvent.positionChange())
                        pointer = dragEvent.id
                    }
                }
            }
        }
        if (endEvent == null) {
            onDragCancel()
        } else {
            onDragEnd(endEvent)
        }
    }
}
