package com.obnelor.partituri

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class PickerImportTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Plays the user's part in the system picker: [file] is chosen. */
    private fun pick(file: File) {
        compose.onNodeWithText("Importă PDF").performClick()
        compose.waitForIdle()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals("application/pdf", request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.single())
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun pickedPdfIsStoredAndOpened() {
        pick(writePdf(File(app.cacheDir, "Bach.pdf"), pages = 2))
        compose.waitForDescription("Pagina 1")
        compose.waitForText("Pagini pe ecran: 1")
        assertTrue(File(app.filesDir, "scores/1.pdf").exists())
    }

    @Test
    fun fileThatIsNotAPdfIsRefused() {
        pick(File(app.cacheDir, "notes.pdf").apply { writeText("not a pdf") })
        compose.waitForText("Nu s-a putut importa PDF-ul.")
        assertTrue(File(app.filesDir, "scores").list().isNullOrEmpty())
    }
}

@RunWith(AndroidJUnit4::class)
class IntentImportTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun launch(intent: Intent) =
        ActivityScenario.launch<MainActivity>(intent.setClassName(app, MainActivity::class.java.name))

    @Test
    fun viewIntentOpensTheScore() {
        val pdf = writePdf(File(app.cacheDir, "Chopin.pdf"))
        launch(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf")).use {
            compose.waitForDescription("Pagina 1")
        }
    }

    @Test
    fun sendIntentOpensTheScore() {
        val pdf = writePdf(File(app.cacheDir, "Liszt.pdf"))
        launch(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf))).use {
            compose.waitForDescription("Pagina 1")
        }
    }

    @Test
    fun failedImportShowsItsMessage() {
        val bad = File(app.cacheDir, "bad.pdf").apply { writeText("not a pdf") }
        launch(Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(bad))).use {
            compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Fișierul nu este un PDF valid sau este protejat cu parolă", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun sameUriWhileImportingIsADuplicate() {
        val pdf = writePdf(File(app.cacheDir, "Ravel.pdf"))
        val uri = Uri.parse("content://docs/Ravel.pdf")
        val release = CountDownLatch(1)
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { release.await(); pdf.inputStream() }
        val view = Intent(Intent.ACTION_VIEW, uri)
        val controller = Robolectric.buildActivity(MainActivity::class.java, view).setup()
        controller.newIntent(view)
        ShadowLooper.idleMainLooper()
        assertEquals("Partitura este deja în curs de import", ShadowToast.getTextOfLatestToast())
        release.countDown()
        controller.pause().stop().destroy()
    }
}
