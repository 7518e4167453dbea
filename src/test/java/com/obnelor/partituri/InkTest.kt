package com.obnelor.partituri

import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obnelor.partituri.annotations.AnnotationStore
import com.obnelor.partituri.annotations.PageAnnotations
import com.obnelor.partituri.annotations.Point
import com.obnelor.partituri.annotations.Stroke
import com.obnelor.partituri.annotations.Tool
import com.obnelor.partituri.library.Score
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A tablet-sized screen, so the whole ink toolbar fits. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp")
class InkTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private var clock = SystemClock.uptimeMillis()

    private fun sidecar(score: Score) = File(app.filesDir, "annotations/${score.id}.json")

    private fun pageBounds(page: Int = 1): Rect =
        compose.onNodeWithContentDescription("Pagina $page").fetchSemanticsNode().boundsInWindow

    private fun send(action: Int, x: Float, y: Float, tool: Int, buttons: Int = 0, down: Long = clock) {
        val props = MotionEvent.PointerProperties().apply { id = 0; toolType = tool }
        val coords = MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f; size = 1f }
        val source = if (tool == MotionEvent.TOOL_TYPE_FINGER) InputDevice.SOURCE_TOUCHSCREEN else InputDevice.SOURCE_STYLUS
        val event = MotionEvent.obtain(down, clock, action, 1, arrayOf(props), arrayOf(coords), 0, buttons, 1f, 1f, 0, 0, source, 0)
        compose.activity.window.decorView.dispatchTouchEvent(event)
        event.recycle()
    }

    /** A horizontal pass across the middle of the page at [fy] (a fraction of its height). */
    private fun stroke(fy: Float, tool: Int = MotionEvent.TOOL_TYPE_STYLUS, buttons: Int = 0, page: Int = 1) {
        val b = pageBounds(page)
        val y = b.top + b.height * fy
        val down = clock
        send(MotionEvent.ACTION_DOWN, b.left + b.width * 0.3f, y, tool, buttons, down)
        for (f in listOf(0.4f, 0.5f, 0.6f)) { clock += 16; send(MotionEvent.ACTION_MOVE, b.left + b.width * f, y, tool, buttons, down) }
        clock += 16
        send(MotionEvent.ACTION_UP, b.left + b.width * 0.7f, y, tool, buttons, down)
        compose.waitForIdle()
    }

    private fun fingerTapRightEdge() {
        val x = compose.activity.window.decorView.width - 5f
        val y = pageBounds().center.y
        val down = clock
        send(MotionEvent.ACTION_DOWN, x, y, MotionEvent.TOOL_TYPE_FINGER, down = down)
        clock += 50
        send(MotionEvent.ACTION_UP, x, y, MotionEvent.TOOL_TYPE_FINGER, down = down)
        compose.waitForIdle()
    }

    private fun tap(description: String) = compose.onNodeWithContentDescription(description).performClick()

    private fun pause() = compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)

    private fun saved(score: Score) = AnnotationStore.load(sidecar(score))

    @Test
    fun penAndMarkerStrokesAreSavedASecondAfterTheLastEdit() {
        val score = addScore("Holst")
        compose.open("Holst")
        tap("Bara de scris")
        tap("Roșu")
        tap("Grosime Gros")
        stroke(0.3f)
        tap("Marker")
        stroke(0.6f)
        assertFalse(sidecar(score).exists())
        compose.waitUntil(5_000) { sidecar(score).exists() }
        val strokes = saved(score).getValue(0).strokes
        assertEquals(listOf(Tool.PEN, Tool.MARKER), strokes.map { it.tool })
        assertEquals(listOf(0xFFD32F2F, 0x59D32F2F), strokes.map { it.color })
        assertEquals(listOf(3.6f, 18f), strokes.map { it.width })
    }

    @Test
    fun eraserModeEraserEndAndBarrelButtonErase() {
        val score = addScore("Ives")
        compose.open("Ives")
        stroke(0.2f)
        stroke(0.5f)
        stroke(0.8f)
        tap("Bara de scris")
        tap("Radieră")
        stroke(0.2f)
        tap("Pix")
        stroke(0.5f, tool = MotionEvent.TOOL_TYPE_ERASER)
        stroke(0.8f, buttons = MotionEvent.BUTTON_STYLUS_PRIMARY)
        pause()
        assertTrue(saved(score).values.all { it.strokes.isEmpty() })
    }

    @Test
    fun undoAndRedoReachAcrossPages() {
        val score = addScore("Janacek", pages = 2)
        compose.open("Janacek")
        stroke(0.3f)
        val now = SystemClock.uptimeMillis()
        compose.activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN, 0))
        compose.waitForPage(2)
        stroke(0.3f, page = 2)
        tap("Bara de scris")
        tap("Anulează")
        tap("Anulează")
        tap("Refă")
        pause()
        assertEquals(1, saved(score).getValue(0).strokes.size)
        assertTrue(saved(score)[1]?.strokes.isNullOrEmpty())
    }

    @Test
    fun fingerIsIgnoredRightAfterTheStylus() {
        addScore("Kodaly", pages = 2)
        compose.open("Kodaly")
        stroke(0.5f)
        clock += 100
        fingerTapRightEdge()
        compose.onNodeWithContentDescription("Pagina 1").assertIsDisplayed()
        clock += 3_000
        fingerTapRightEdge()
        compose.waitForPage(2)
    }

    @Test
    fun savedStrokesComeBackAndAreKeptOnExit() {
        val score = addScore("Lalo")
        val old = Stroke(Tool.PEN, 0xFF111111, 2.2f, listOf(Point(0.1f, 0.1f, 1f), Point(0.2f, 0.1f, 1f)))
        AnnotationStore.save(sidecar(score), mapOf(0 to PageAnnotations(mutableListOf(old))))
        compose.open("Lalo")
        stroke(0.5f)
        compose.onNodeWithText("‹ Înapoi").performClick()
        compose.waitForText("Biblioteca mea")
        val strokes = saved(score).getValue(0).strokes
        assertEquals(2, strokes.size)
        assertEquals(old, strokes[0])
    }

    @Test
    fun corruptFileIsSetAsideAndLoadsEmpty() {
        val score = addScore("Mahler")
        sidecar(score).apply { parentFile!!.mkdirs(); writeText("{ not json") }
        compose.open("Mahler")
        compose.waitForDescription("Bara de scris")
        assertTrue(sidecar(score).parentFile!!.list()!!.any { it.startsWith("${score.id}.json.corrupt.") })
    }

    @Test
    fun unreadableFileDisablesWriting() {
        val score = addScore("Nielsen")
        sidecar(score).mkdirs()
        compose.open("Nielsen")
        compose.waitForText("Adnotările nu au putut fi citite; scrisul este dezactivat ca să nu fie suprascrise.")
        compose.onNodeWithContentDescription("Bara de scris").assertDoesNotExist()
    }
}
