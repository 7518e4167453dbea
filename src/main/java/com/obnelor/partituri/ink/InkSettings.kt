/*
 * Turns the stored tool, colour index and width index into a drawing width and ARGB colour, with
 * marker strokes made wider and translucent.
 */
package com.obnelor.partituri.ink

import com.obnelor.partituri.annotations.Tool

data class InkSettings(
    val tool: Tool = Tool.PEN,
    val eraser: Boolean = false,
    val colorIndex: Int = 0,
    val widthIndex: Int = 1
) {
    fun strokeWidth(): Float {
        // An index out of range is clamped to the nearest list entry.
        val base = PEN_WIDTHS[widthIndex.coerceIn(0, PEN_WIDTHS.lastIndex)]
        // A marker is five times the pen width, e.g. medium 2.2 becomes 11.
        return base * if (tool == Tool.MARKER) 5f else 1f
    }
    fun strokeColor(): Long {
        val c = COLORS[colorIndex.coerceIn(0, COLORS.lastIndex)]
        // A marker keeps the colour's RGB but replaces its alpha byte with 0x59.
        return if (tool == Tool.MARKER) (c and 0xFFFFFF) or 0x59000000 else c
    }

    companion object {
        val COLORS = listOf(
            0xFF111111, // negru
            0xFFD32F2F, // roșu
            0xFF1565C0, // albastru
            0xFF2E7D32, // verde
            0xFFEF6C00, // portocaliu
            0xFF6A1B9A  // mov
        )
        val COLOR_NAMES = listOf("Negru", "Roșu", "Albastru", "Verde", "Portocaliu", "Violet")
        val PEN_WIDTHS = listOf(1.2f, 2.2f, 3.6f)
        val WIDTH_NAMES = listOf("Subțire", "Mediu", "Gros")
    }
}
