package com.obnelor.partituri

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.obnelor.partituri.library.ImportSource
import com.obnelor.partituri.library.Score
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy

/** Writes a PDF of [pages] 300 × 400 pt pages, each with a black square; encrypted when [password] is given. */
fun writePdf(file: File, pages: Int = 1, password: String? = null): File {
    PDDocument().use { doc ->
        repeat(pages) {
            val page = PDPage(PDRectangle(300f, 400f))
            doc.addPage(page)
            PDPageContentStream(doc, page).use { it.addRect(100f, 150f, 100f, 100f); it.fill() }
        }
        if (password != null) doc.protect(StandardProtectionPolicy(password, password, AccessPermission()))
        file.absoluteFile.parentFile?.mkdirs()
        doc.save(file)
    }
    return file
}

val app: PartituriApp get() = ApplicationProvider.getApplicationContext()

/**
 * FileProvider keeps each authority's roots in a static cache, which outlives the test whose data
 * folder it names; each test that shares a file starts from an empty cache.
 */
fun forgetFileProviderRoots() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()

/** Puts a score on the shelf through the app's own repository. */
fun addScore(title: String, pages: Int = 1, folder: String? = null): Score = runBlocking {
    val pdf = writePdf(File(app.cacheDir, "src-$title.pdf"), pages)
    app.repo.importFrom(ImportSource("$title.pdf") { pdf.inputStream() }, folder).getOrThrow()
}

private fun SemanticsNodeInteractionsProvider.has(matcher: androidx.compose.ui.test.SemanticsMatcher) =
    onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) { has(hasText(text)) }

fun ComposeTestRule.waitForNoText(text: String) = waitUntil(10_000) { !has(hasText(text)) }

fun ComposeTestRule.waitForDescription(text: String) = waitUntil(10_000) { has(hasContentDescription(text)) }

/** Waits until page [page] (1-based) is on the screen. */
fun ComposeTestRule.waitForPage(page: Int) = waitUntil(10_000) {
    runCatching { onNodeWithContentDescription("Pagina $page").assertIsDisplayed() }.isSuccess
}

/** Taps the score's card in the library and waits for its first page. */
fun ComposeTestRule.open(title: String) {
    waitForText(title)
    onNodeWithText(title).performClick()
    waitForDescription("Pagina 1")
}
