/*
 * Checks the reader's share options ("Cu adnotări", "Original curat", "Backup adnotări"). Each
 * must hand a file in cacheDir/exports to a chooser through the app's FileProvider; long scores
 * get a notice or a refusal instead. Annotations are written to the score's sidecar with
 * AnnotationStore before the score is opened. The test then picks an option with share and reads
 * the result back through shared, which checks the chooser intent and maps its URI's last segment
 * to the exported file. FileProvider's root cache is cleared before each test, so URIs resolve
 * against this run's folders.
 */
package com.obnelor.partituri

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obnelor.partituri.annotations.AnnotationStore
import com.obnelor.partituri.annotations.PageAnnotations
import com.obnelor.partituri.annotations.Point
import com.obnelor.partituri.annotations.Stroke
import com.obnelor.partituri.annotations.Tool
import com.obnelor.partituri.library.Score
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ShareTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() = forgetFileProviderRoots()

    private val exports get() = File(app.cacheDir, "exports")

    private fun sidecar(score: Score) = File(app.filesDir, "annotations/${score.id}.json")

    private fun share(option: String) {
        compose.onNodeWithText("Trimite").performClick()
        compose.onNodeWithText(option).performClick()
    }

    /** The file that the share sheet was handed, after checking the chooser and its FileProvider URI. */
    private fun shared(mime: String): File {
        // An export may take a while, so the wait lasts up to 20 s. It ends once Robolectric has
        // recorded a started activity, which is then taken off the queue.
        compose.waitUntil(20_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND of the given MIME type. Its stream URI must use the
        // app's FileProvider authority and carry the read grant, or the receiving app could not
        // open it.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(mime, send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.obnelor.partituri.fileprovider", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The URI's last segment is taken as the file's name inside exports.
        return File(exports, uri.lastPathSegment!!)
    }

    @Test
    fun annotatedPdfHoldsEveryPageWithItsStrokes() {
        val score = addScore("Orff", pages = 2)
        // A red pen stroke across page 0 at 10% of its height, from 10% to 90% of its width, in
        // page-relative coordinates.
        val red = Stroke(Tool.PEN, 0xFFD32F2F, 20f, listOf(Point(0.1f, 0.1f, 1f), Point(0.9f, 0.1f, 1f)))
        AnnotationStore.save(sidecar(score), mapOf(0 to PageAnnotations(mutableListOf(red))))
        compose.open("Orff")
        share("Cu adnotări")
        val pdf = shared("application/pdf")
        assertTrue(pdf.name.startsWith("Orff-adnotat-"))
        Loader.loadPDF(pdf).use { doc ->
            assertEquals(2, doc.numberOfPages)
            // PDFBox renders at 72 dpi by default, so the 300×400 pt page becomes 300×400 px.
            // Pixel (150, 40) lies on the stroke, clear of the black square, and must be clearly
            // red: red above 180, green below 90.
            val pixel = PDFRenderer(doc).renderImage(0).getRGB(150, 40)
            assertTrue(Integer.toHexString(pixel), pixel shr 16 and 0xFF > 180 && pixel shr 8 and 0xFF < 90)
        }
    }

    @Test
    fun longScoreGetsTheNoticeAndCancelLeavesNoFile() {
        // At 201 pages the export shows the reduced-resolution notice. Cancelling must leave
        // exports empty or absent.
        addScore("Penderecki", pages = 201)
        compose.open("Penderecki")
        share("Cu adnotări")
        compose.waitForText("Rezoluție redusă pentru o partitură lungă")
        compose.onNodeWithText("Anulează").performClick()
        compose.waitForText("Anulat")
        assertTrue(exports.list().isNullOrEmpty())
    }

    @Test
    fun tooLongScoreIsRefused() {
        // At 401 pages the export is refused with a message.
        addScore("Quantz", pages = 401)
        compose.open("Quantz")
        share("Cu adnotări")
        compose.waitForText("Partitura este prea lungă pentru export.")
    }

    @Test
    fun originalIsSharedAsACopy() {
        val score = addScore("Grieg")
        compose.open("Grieg")
        share("Original curat")
        val copy = shared("application/pdf")
        assertTrue(copy.name.startsWith("Grieg-"))
        // The copy is byte-for-byte the stored PDF, under a name starting with the title.
        assertTrue(copy.readBytes().contentEquals(score.file.readBytes()))
    }

    @Test
    fun annotationBackupIsTheSidecar() {
        val score = addScore("Rossini")
        val stroke = Stroke(Tool.MARKER, 0x59D32F2F, 11f, listOf(Point(0.5f, 0.5f, 1f)))
        AnnotationStore.save(sidecar(score), mapOf(0 to PageAnnotations(mutableListOf(stroke))))
        compose.open("Rossini")
        share("Backup adnotări")
        val backup = shared("application/json")
        assertTrue(backup.name.startsWith("Rossini-adnotari-"))
        // The backup is the sidecar JSON, so loading it gives back the same stroke on page 0.
        assertEquals(listOf(stroke), AnnotationStore.load(backup).getValue(0).strokes)
    }

    @Test
    fun backupWithoutAnnotationsSaysSo() {
        addScore("Satie")
        compose.open("Satie")
        share("Backup adnotări")
        // No sidecar was written for this score, so the message must show.
        compose.waitForText("Nu există adnotări.")
    }
}
