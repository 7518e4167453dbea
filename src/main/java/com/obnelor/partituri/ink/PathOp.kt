package com.obnelor.partituri.ink

/** Comenzi de traseu curat, fara dependenta de android.graphics.Path. */
sealed interface PathOp {
    data class Move(val x: Float, val y: Float) : PathOp
    /**
     * Quadratic curve with control (cx, cy), ending at (x, y).
     */
    data class Quad(val cx: Float, val cy: Float, val x: Float, val y: Float) : PathOp
    data class Line(val x: Float, val y: Float) : PathOp
}
