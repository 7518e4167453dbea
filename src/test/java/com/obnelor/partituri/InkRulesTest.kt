package com.obnelor.partituri

import android.view.MotionEvent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obnelor.partituri.annotations.AnnotationStore
import com.obnelor.partituri.annotations.PageAnnotations
import com.obnelor.partituri.annotations.Point
import com.obnelor.partituri.annotations.Stroke
import com.obnelor.partituri.annotations.Tool
import com.obnelor.partituri.ink.AnnotationSession
import com.obnelor.partituri.ink.InkSettings
import com.obnelor.partituri.ink.PathOp
import com.obnelor.partituri.ink.StylusGuard
import com.obnelor.partituri.ink.isEraserInput
import com.obnelor.partituri.ink.normalizePoint
import com.obnelor.partituri.ink.strokePathOps
import com.obnelor.partituri.ink.strokeWidthPx
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class InkRulesTest {
    private fun line(y: Float) = Stroke(Tool.PEN, 0xFF111111, 2.2f, listOf(Point(0.1f, y, 1f), Point(0.9f, y, 1f)))

    @Test
    fun undoAndRedoRevertAddsAndErasesInOrder() {
        val a = line(0.2f)
        val b = line(0.6f)
        val page = PageAnnotations()
        page.add(a)
        page.add(b)
        assertTrue(page.erase(Point(0.5f, 0.2f, 1f), 0.02f))
        assertEquals(listOf(b), page.strokes)
        page.undo()
        assertEquals(listOf(a, b), page.strokes)
        page.redo()
        page.undo()
        page.undo()
        assertEquals(listOf(a), page.strokes)
        page.redo()
        assertEquals(listOf(a, b), page.strokes)
        val loaded = PageAnnotations(mutableListOf(a))
        assertEquals(a, loaded.undo())
        assertEquals(a, loaded.redo())
        assertEquals(listOf(a), loaded.strokes)
    }

    @Test
    fun eraseRadiusScalesHeightByAspect() {
        val page = PageAnnotations(mutableListOf(line(0.5f)))
        assertFalse(page.erase(Point(0.5f, 0.515f, 1f), 0.02f, aspect = 2f))
        assertTrue(page.erase(Point(0.5f, 0.515f, 1f), 0.02f, aspect = 1f))
    }

    @Test
    fun storeSetsIncompatibleFilesAsideAndWritesThroughATempFile() {
        val dir = File(app.filesDir, "annotations").apply { mkdirs() }
        val file = File(dir, "1.json")
        assertEquals(emptyMap<Int, PageAnnotations>(), AnnotationStore.load(file))
        file.writeText("""{"0": {"strokes": 5}}""")
        assertTrue(AnnotationStore.load(file).isEmpty())
        assertFalse(file.exists())
        assertEquals(1, dir.list()!!.count { it.startsWith("1.json.corrupt.") })
        File(dir, "1.json.tmp").writeText("leftover")
        AnnotationStore.save(file, mapOf(0 to PageAnnotations(mutableListOf(line(0.3f)))))
        assertFalse(File(dir, "1.json.tmp").exists())
        assertEquals(listOf(line(0.3f)), AnnotationStore.load(file).getValue(0).strokes)
    }

    @Test
    fun sessionWritesOnlyTheNewestSnapshotAndOnlyAfterAChange() {
        val writes = mutableListOf<String>()
        val session = AnnotationSession(File("unused"), CoroutineScope(Dispatchers.Unconfined), writer = { _, text -> writes += text })
        session.flush()
        assertEquals(emptyList<String>(), writes)
        val older = session.nextVersion()
        val newer = session.nextVersion()
        session.writeText(newer, "new")
        session.writeText(older, "old")
        assertEquals(listOf("new"), writes)
        val unregister = session.registerPending { session.commit(2, line(0.4f)) }
        session.flush()
        assertEquals(listOf(line(0.4f)), AnnotationStore.load(File(app.cacheDir, "s.json").apply { writeText(writes.last()) }).getValue(2).strokes)
        unregister()
        session.flush()
        assertEquals(1, session.page(2).strokes.size)
    }

    @Test
    fun strokeGeometrySmoothsThroughMidpoints() {
        assertEquals(1f, strokeWidthPx(0.5f, 100f))
        assertEquals(6f, strokeWidthPx(20f, 300f))
        val pts = listOf(Point(0f, 0f, 1f), Point(0.5f, 0f, 1f), Point(1f, 1f, 1f))
        assertEquals(
            listOf(PathOp.Move(0f, 0f), PathOp.Quad(50f, 0f, 75f, 50f), PathOp.Line(100f, 100f)),
            strokePathOps(pts, 100f, 100f),
        )
        assertEquals(emptyList<PathOp>(), strokePathOps(pts.take(1), 100f, 100f))
        assertEquals(Point(1f, 0.5f, 1f), normalizePoint(400f, 150f, 2f, 300f, 300f))
    }

    @Test
    fun markerIsWiderAndTranslucentAndIndicesClamp() {
        val marker = InkSettings(Tool.MARKER, colorIndex = 1, widthIndex = 1)
        assertEquals(11f, marker.strokeWidth(), 0.001f)
        assertEquals(0x59D32F2F, marker.strokeColor())
        assertEquals(3.6f, InkSettings(widthIndex = 9).strokeWidth())
        assertEquals(0xFF111111, InkSettings(colorIndex = -1).strokeColor())
    }

    @Test
    fun stylusGuardRejectsFingersWhileThePenIsNear() {
        val guard = StylusGuard()
        assertFalse(guard.shouldRejectTouch(0))
        guard.onStylusEvent(1_000, hoveringOrDown = true)
        assertTrue(guard.shouldRejectTouch(3_400))
        assertFalse(guard.shouldRejectTouch(3_600))
        guard.onStylusEvent(5_000, hoveringOrDown = false)
        assertTrue(guard.shouldRejectTouch(5_600))
        assertFalse(guard.shouldRejectTouch(5_700))
        assertTrue(isEraserInput(MotionEvent.BUTTON_STYLUS_PRIMARY, eraserTool = false))
        assertTrue(isEraserInput(0, eraserTool = true))
        assertFalse(isEraserInput(MotionEvent.BUTTON_STYLUS_SECONDARY, eraserTool = false))
    }
}
