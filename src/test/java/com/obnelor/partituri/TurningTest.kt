/*
 * Checks page turns in the reader: by turner keys, by taps at the sides, and none during zoom and
 * pan. Key events go straight to the activity as down/up pairs, and taps land at a fraction of the
 * root's width. shows waits for idle and then for the "Pagina N" node to be displayed.
 */
package com.obnelor.partituri

import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TurningTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(page: Int) {
        // Idling first lets the input be handled. Without it a page already on screen could
        // satisfy the wait before a wrong turn happens.
        compose.waitForIdle()
        compose.waitForPage(page)
    }

    private fun press(code: Int, repeat: Int = 0) {
        val now = SystemClock.uptimeMillis()
        // The down event carries the repeat count; the up event always has 0.
        compose.activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, repeat))
        compose.activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
    }

    private fun tapAt(fraction: Float) =
        compose.onRoot().performTouchInput { click(Offset(width * fraction, height / 2f)) }

    @Test
    fun turnerKeysTurnOneStepPerPress() {
        addScore("Elgar", pages = 4)
        compose.open("Elgar")
        press(KeyEvent.KEYCODE_PAGE_DOWN)
        shows(2)
        // A repeat count of 1 stands for a held key, which must not turn again, so page 2 stays.
        press(KeyEvent.KEYCODE_PAGE_DOWN, repeat = 1)
        shows(2)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        shows(3)
        press(KeyEvent.KEYCODE_PAGE_UP)
        shows(2)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        shows(1)
    }

    @Test
    fun outerFifthsTurnAndTheCentreDoesNot() {
        addScore("Faure", pages = 3)
        compose.open("Faure")
        // A tap at the centre leaves page 1. A tap at 0.9 of the width turns forward, and one at
        // 0.1 turns back.
        tapAt(0.5f)
        shows(1)
        tapAt(0.9f)
        shows(2)
        tapAt(0.1f)
        shows(1)
    }

    @Test
    fun pinchZoomsAndOneFingerPansWithoutTurning() {
        addScore("Gounod", pages = 2)
        compose.open("Gounod")
        val page = compose.onNodeWithContentDescription("Pagina 1")
        // The page's left and right edges in the root, after the reader's zoom and pan.
        fun edges() = page.fetchSemanticsNode().layoutInfo.coordinates.let {
            it.localToRoot(Offset.Zero).x to it.localToRoot(Offset(it.size.width.toFloat(), 0f)).x
        }
        val (left, right) = edges()
        compose.onRoot().performTouchInput {
            // The fingers start 40 px apart and end 200 px apart. The page must then be more than
            // 1.5 times its first width.
            pinch(center - Offset(20f, 0f), center - Offset(100f, 0f), center + Offset(20f, 0f), center + Offset(100f, 0f))
        }
        compose.waitForIdle()
        val (zoomedLeft, zoomedRight) = edges()
        assertTrue(zoomedRight - zoomedLeft > (right - left) * 1.5f)
        // On the zoomed page a swipe left pans instead of turning. The left edge moves further
        // left, and page 1 stays shown.
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.waitForIdle()
        assertTrue(edges().first < zoomedLeft)
        shows(1)
    }
}
