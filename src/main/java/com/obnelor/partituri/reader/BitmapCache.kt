/*
 * Caches page bitmaps by PageKey, weighing each by its allocated bytes, so the budget is a byte
 * count.
 */
package com.obnelor.partituri.reader

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Bounded LRU cache for rendered pages, keyed by (pageIndex, targetWidth).
 * Budgeted to a sixth of the heap (floor 8 MB).
 */
internal class BitmapCache : LruCache<PageKey, Bitmap>(
    (Runtime.getRuntime().maxMemory() / 6).toInt().coerceAtLeast(8 * 1024 * 1024),
) {
    override fun sizeOf(key: PageKey, value: Bitmap): Int = value.allocationByteCount

    fun putSafe(key: PageKey, value: Bitmap) {
        // A bitmap larger than the whole budget is never stored, so it cannot evict every other
        // entry.
        if (value.allocationByteCount <= maxSize()) put(key, value)
    }
}
