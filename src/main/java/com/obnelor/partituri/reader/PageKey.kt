/*
 * Data-class equality on page and width makes identical renders share one cache key.
 */
package com.obnelor.partituri.reader

internal data class PageKey(val page: Int, val width: Int)
