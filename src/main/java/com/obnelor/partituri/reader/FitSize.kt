/*
 * Computes bitmap dimensions for a page at a requested width while limiting the total pixel count.
 */
package com.obnelor.partituri.reader

import kotlin.math.sqrt

/** Upper bound on rendered bitmap area (32 MB ARGB at 8M pixels). */
internal const val MAX_PIXELS = 8_000_000

/**
 * Fits a page into ([widthPx], intrinsic ratio) without exceeding [maxPixels] of
 * total bitmap area. Preserves aspect ratio within a pixel.
 */
internal fun fitSize(pageW: Int, pageH: Int, widthPx: Int, maxPixels: Int): Pair<Int, Int> {
    var w = widthPx.coerceAtLeast(1).toDouble()
    // Height follows the page's aspect ratio, and a zero page width is treated as 1.
    var h = pageH * w / pageW.coerceAtLeast(1)
    val area = w * h
    if (area > maxPixels) {
        // Example: a 600x800 page at width 3000 gives 3000x4000, or 12M pixels. s = sqrt(8M/12M) ≈
        // 0.816, giving about 2449x3265.
        val s = sqrt(maxPixels / area)
        w *= s
        h *= s
    }
    return w.toInt().coerceAtLeast(1) to h.toInt().coerceAtLeast(1)
}
