package com.obnelor.partituri.reader

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import com.obnelor.partituri.ink.StylusGuard

/**
 * Palm rejection over the whole event stream: every stylus or eraser event tells [guard] when it
 * happened and whether the pen hovers or touches; a finger touch that the guard rejects is consumed
 * in the Initial pass, so the zoom, edge taps and pager below never see it.
 */
internal suspend fun AwaitPointerEventScope.stylusPalmGuardLoop(guard: StylusGuard) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        for (change in event.changes) {
            when (change.type) {
                PointerType.Stylus, PointerType.Eraser -> guard.onStylusEvent(
                    change.uptimeMillis,
                    change.pressed || event.type == PointerEventType.Move || event.type == PointerEventType.Enter,
                )
                PointerType.Touch -> if (guard.shouldRejectTouch(change.uptimeMillis)) change.consume()
            }
        }
    }
}
