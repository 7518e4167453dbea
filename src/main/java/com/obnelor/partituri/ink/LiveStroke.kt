package com.obnelor.partituri.ink

import androidx.compose.runtime.mutableIntStateOf

import com.obnelor.partituri.annotations.Point
import com.obnelor.partituri.annotations.Tool

/**
 * Traseu aflat in desenare.
 * bump() incrementeaza versiunea observata de Compose (lista e modificata pe loc).
 */
internal class LiveStroke {
    val points = ArrayList<Point>(256)
    var color = 0L
    var width = 2f
    var tool: Tool = Tool.PEN
    var active = false
    private val versionState = mutableIntStateOf(0)
    val version: Int get() = versionState.intValue
    /**
     * The points list changes in place, so call this after each change to make Compose redraw.
     */
    fun bump() { versionState.intValue += 1 }
}
