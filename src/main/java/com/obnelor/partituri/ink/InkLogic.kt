/*
 * Converts touch positions to page fractions clamped to 0..1 and back, and decides when pen input
 * erases.
 */
package com.obnelor.partituri.ink

import android.view.MotionEvent
import com.obnelor.partituri.annotations.Point

/**
 * With w=200 and px=250 the ratio is 1.25, clamped to x=1, so off-page points stick to the edge.
 */
fun normalizePoint(px: Float, py: Float, pressure: Float, w: Float, h: Float): Point =
    Point(
        x = (px / w).coerceIn(0f, 1f),
        y = (py / h).coerceIn(0f, 1f),
        pressure = pressure.coerceIn(0f, 1f),
    )

fun denormalizeX(x: Float, w: Float): Float = x * w
fun denormalizeY(y: Float, h: Float): Float = y * h

/**
 * Either stylus button being down is enough to erase.
 */
fun isEraserInput(buttonState: Int, eraserTool: Boolean): Boolean =
    eraserTool || (buttonState and (MotionEvent.BUTTON_STYLUS_PRIMARY or MotionEvent.BUTTON_SECONDARY)) != 0
