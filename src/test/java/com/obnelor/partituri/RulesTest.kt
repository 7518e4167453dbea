/*
 * Checks the rules under the screens by calling them directly, without the UI. These are the
 * repository's import and move against an in-memory Room database and a scores folder, the PDF
 * validator, and the page-size fit. It also covers the key-to-action mapping, page targeting, the
 * bitmap cache's weighting and the page provider's closed state. LibraryRepository is built per
 * test over that DAO and folder, and in one case with a mover that throws.
 */
package com.obnelor.partituri

import android.graphics.Bitmap
import android.view.KeyEvent
import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obnelor.partituri.library.ImportSource
import com.obnelor.partituri.library.LibraryDatabase
import com.obnelor.partituri.library.LibraryRepository
import com.obnelor.partituri.library.RendererPdfValidator
import com.obnelor.partituri.reader.BitmapCache
import com.obnelor.partituri.reader.PageAction
import com.obnelor.partituri.reader.PageKey
import com.obnelor.partituri.reader.PdfPageProvider
import com.obnelor.partituri.reader.fitSize
import com.obnelor.partituri.reader.pedalAction
import com.obnelor.partituri.reader.targetPage
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh in-memory database and
     * no rows carry over.
     */
    private val dao = Room.inMemoryDatabaseBuilder(app, LibraryDatabase::class.java).build().scoreDao()
    private val dir = File(app.filesDir, "scores")

    @Test
    fun failedMoveLeavesNoRowAndNoFile() = runBlocking {
        // The mover throws instead of placing the file. The import must then fail with that
        // exception's message and leave neither a row in the DAO nor a file in dir.
        val repo = LibraryRepository(dao, dir, { true }, mover = { _, _ -> throw IOException("disk full") })
        val result = repo.importFrom(ImportSource("a.pdf") { "x".byteInputStream() })
        assertEquals("disk full", result.exceptionOrNull()?.message)
        assertTrue(dao.observeAll().first().isEmpty())
        // The !! needs dir to exist, so the folder must be there even though the move failed.
        assertTrue(dir.list()!!.isEmpty())
    }

    @Test
    fun blankFolderIsStoredAsNone() = runBlocking {
        val repo = LibraryRepository(dao, dir, { true })
        val score = repo.importFrom(ImportSource("a.pdf") { "x".byteInputStream() }, "Concerte").getOrThrow()
        // A folder of only spaces counts as blank and must be stored as null, not as the spaces.
        repo.move(score.id, "  ")
        assertNull(repo.search("").first().single().folder)
    }

    @Test
    fun validatorRefusesWhatIsNotAnOpenablePdf() {
        val validator = RendererPdfValidator()
        assertTrue(validator.isValid(writePdf(File(app.cacheDir, "ok.pdf"))))
        // A password-protected PDF and a text file with a .pdf name must both be refused; only the
        // plain PDF from writePdf passes.
        assertFalse(validator.isValid(writePdf(File(app.cacheDir, "locked.pdf"), password = "secret")))
        assertFalse(validator.isValid(File(app.cacheDir, "text.pdf").apply { writeText("hello") }))
    }

    @Test
    fun fitSizeKeepsTheRatioUnderThePixelCap() {
        // The first case doubles 300×400 to 600×800. In the second the product w·h must stay at or
        // under 8,000,000 while h stays w·4/3 within 2 px. A zero-size input still yields 1×1.
        assertEquals(600 to 800, fitSize(300, 400, 600, 8_000_000))
        val (w, h) = fitSize(600, 800, 3000, 8_000_000)
        assertTrue(w * h <= 8_000_000)
        assertEquals(w * 4 / 3.0, h.toDouble(), 2.0)
        assertEquals(1 to 1, fitSize(0, 0, 0, 100))
    }

    @Test
    fun pageTurnsStepOneScreenAndStayInTheScore() {
        assertEquals(PageAction.NEXT, pedalAction(KeyEvent.KEYCODE_PAGE_DOWN))
        assertEquals(PageAction.NEXT, pedalAction(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(PageAction.PREVIOUS, pedalAction(KeyEvent.KEYCODE_PAGE_UP))
        assertEquals(PageAction.PREVIOUS, pedalAction(KeyEvent.KEYCODE_DPAD_LEFT))
        // Space maps to null, meaning no page action.
        assertNull(pedalAction(KeyEvent.KEYCODE_SPACE))
        // Steps by the screen's page count and stays in range. From 0 with 2 per screen NEXT gives
        // 2. From 6 of 7 it stays at 6. From 1 with 3 per screen PREVIOUS stops at 0. With 0 pages
        // the result is 0.
        assertEquals(2, targetPage(0, PageAction.NEXT, 7, 2))
        assertEquals(6, targetPage(6, PageAction.NEXT, 7, 2))
        assertEquals(0, targetPage(1, PageAction.PREVIOUS, 7, 3))
        assertEquals(0, targetPage(0, PageAction.NEXT, 0, 1))
    }

    @Test
    fun bitmapCacheWeighsEntriesByTheirBytes() {
        val cache = BitmapCache()
        val bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)
        cache.putSafe(PageKey(0, 100), bitmap)
        // ARGB_8888 takes 4 bytes a pixel, so 100×50 weighs 20,000. This shows size() counts
        // bytes, not entries.
        assertEquals(100 * 50 * 4, cache.size())
    }

    @Test(expected = IllegalStateException::class)
    fun providerRefusesToRenderAfterClose() = runBlocking {
        val provider = PdfPageProvider(writePdf(File(app.cacheDir, "p.pdf")))
        provider.close()
        provider.render(0, 100)
        Unit
    }
}
