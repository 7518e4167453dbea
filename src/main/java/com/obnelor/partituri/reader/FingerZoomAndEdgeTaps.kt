/*
 * Handles one touch gesture from first finger down to last finger up. A pinch, or a one-finger
 * drag on a zoomed page, becomes a clamped scale and offset update. A short, unmoved tap near a
 * side edge becomes a page turn. Events are read in the Initial pass and consumed only while
 * transforming. Scale and offset are re-read through the lambdas on every event, so the caller
 * must feed onTransform's values back into them.
 */
package com.obnelor.partituri.reader

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToUp

internal suspend fun AwaitPointerEventScope.fingerZoomLoop(
    scale: () -> Float,
    offset: () -> Offset,
    onTransform: (Float, Offset) -> Unit,
    onEdgeTap: (next: Boolean) -> Unit,
) {
    // requireUnconsumed false lets an already claimed down arrive here too, so the check below can
    // decide to stand aside.
    val first = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    if (first.type != PointerType.Touch || first.isConsumed) {
        // Not an unclaimed touch: wait until every pointer is lifted without interfering.
        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
        } while (event.changes.any { it.pressed })
        return
    }
    var secondFingerDown = false
    var settled = false
    do {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val active = event.changes.filter { it.type == PointerType.Touch && it.pressed && !it.isConsumed }
        if (active.size >= 2) secondFingerDown = true
        if (active.any { (it.position - first.position).getDistance() > viewConfiguration.touchSlop }) {
            settled = true // moved past the touch slop, so this is not a tap
        }
        // A single finger pans only once zoomed past 1.01 and moved past the slop, so at scale 1
        // drags stay unconsumed.
        if (active.size >= 2 || (active.size == 1 && scale() > 1.01f && settled)) {
            val zoom = if (active.size >= 2) event.calculateZoom() else 1f
            val pan = event.calculatePan()
            val newScale = (scale() * zoom).coerceIn(1f, 5f)
            // The pan limit keeps the scaled page covering the view: at width 1000 and scale 2 the
            // x offset stays within ±500.
            val maxX = size.width * (newScale - 1f) / 2f
            val maxY = size.height * (newScale - 1f) / 2f
            val newOffset = if (newScale <= 1f) {
                Offset.Zero
            } else {
                Offset(
                    (offset().x + pan.x).coerceIn(-maxX, maxX),
                    (offset().y + pan.y).coerceIn(-maxY, maxY),
                )
            }
            onTransform(newScale, newOffset)
            event.changes.forEach { it.consume() }
        }
        val ours = event.changes.firstOrNull { it.id == first.id }
        if (ours != null && ours.changedToUp()) {
            if (!settled && !secondFingerDown && scale() <= 1.01f) {
                // Edge zones are the outer fifth of the width, measured where the finger first
                // went down; on a 1000 px view x 150 goes back and x 900 forward.
                val fraction = first.position.x / size.width
                when {
                    fraction < 0.2f -> onEdgeTap(false) // back
                    fraction > 0.8f -> onEdgeTap(true) // flip
                    else -> Unit // center tap stays inert
                }
            }
        }
    } while (event.changes.any { it.pressed })
}
