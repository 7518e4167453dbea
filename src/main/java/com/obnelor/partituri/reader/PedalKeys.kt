/*
 * Maps turner key codes to page actions and computes the clamped page to show after an action.
 */
package com.obnelor.partituri.reader

import android.view.KeyEvent

/**
 * Bluetooth page turners enumerate as HID keyboards. Page down and right arrow
 * turn forward, page up and left arrow turn back.
 */
internal fun pedalAction(keyCode: Int): PageAction? = when (keyCode) {
    KeyEvent.KEYCODE_PAGE_DOWN,
    KeyEvent.KEYCODE_DPAD_RIGHT,
    -> PageAction.NEXT
    KeyEvent.KEYCODE_PAGE_UP,
    KeyEvent.KEYCODE_DPAD_LEFT,
    -> PageAction.PREVIOUS
    else -> null
}

/**
 * Target page index for a page action. Always turns [pagesPerScreen] pages so
 * landscape's multi-page screens advance (and step back) one full screen per
 * action. Clamped to [0, first page of the last screen].
 */
internal fun targetPage(current: Int, action: PageAction, pageCount: Int, pagesPerScreen: Int): Int {
    val step = pagesPerScreen.coerceAtLeast(1)
    // Clamp to the top of the last *screen*, not the last page.
    val maxTop = if (pageCount <= 0) 0 else ((pageCount - 1) / step) * step
    // Only NEXT moves forward; every other action steps back.
    val target = if (action == PageAction.NEXT) current + step else current - step
    return target.coerceIn(0, maxTop)
}
