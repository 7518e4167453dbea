/*
 * Drives MainActivity's library screen on a 1000×1000 dp screen: scores are imported with addScore
 * through the app's repository, then each test waits for their cards by text or content
 * description before acting on them. The tests cover the rendered cover in the cache, search over
 * titles and folders regardless of case, moving a score into a folder and out again, and deletion
 * of the row and its files. Each test gets its own activity from the compose rule.
 */
package com.obnelor.partituri

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A large screen, so every card of a test stays composed. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1000dp-h1000dp")
class LibraryTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * onNodeWithText fails at once when the node is not yet composed, so the title is awaited
     * first. The long click then brings up the card's actions that the move and delete tests tap.
     */
    private fun longPress(title: String) {
        compose.waitForText(title)
        compose.onNodeWithText(title).performTouchInput { longClick() }
    }

    @Test
    fun cardShowsTheRenderedCover() {
        val score = addScore("Haydn")
        // The cover is found by the card's content description, which carries the title, and its
        // PNG must then exist under cacheDir/thumbs, named by the score id.
        compose.waitForDescription("Haydn")
        assertTrue(File(app.cacheDir, "thumbs/${score.id}.png").exists())
    }

    @Test
    fun searchFiltersTitlesAndFoldersIgnoringCase() {
        addScore("Mozart Requiem")
        addScore("Verdi")
        addScore("Bach", folder = "Baroc")
        compose.waitForText("Verdi")
        // hasSetTextAction must match a single node here, the search box. A lower-case query must
        // still find "Mozart Requiem".
        compose.onNode(hasSetTextAction()).performTextInput("requiem")
        compose.waitForNoText("Verdi")
        compose.waitForText("Mozart Requiem")
        // An upper-case folder name as the query shows that folders are searched too: "Bach" is
        // found through its folder "Baroc", not its title.
        compose.onNode(hasSetTextAction()).performTextReplacement("BAROC")
        compose.waitForNoText("Mozart Requiem")
        compose.waitForText("Bach")
    }

    @Test
    fun movedScoreIsFilteredByItsFolderChipAndToateStaysWhenTheFolderEmpties() {
        addScore("Brahms")
        addScore("Schubert")
        longPress("Brahms")
        compose.onNodeWithText("Mută în folder").performClick()
        // The search box also has a set-text action, so the label text narrows the match to the
        // dialog's folder field.
        compose.onNode(hasSetTextAction() and hasText("Folder (ex: Concerte)")).performTextInput("Concerte")
        compose.onNodeWithText("Salvează").performClick()
        compose.waitForText("Toate")
        // After the tap only scores in "Concerte" stay, so "Schubert" must disappear.
        compose.onAllNodesWithText("Concerte").onFirst().performClick() // the chip; the card shows the folder too
        compose.waitForNoText("Schubert")
        longPress("Brahms")
        compose.onNodeWithText("Mută în folder").performClick()
        // Clearing the field takes Brahms out of every folder. With the "Concerte" chip still
        // selected the list is then empty, and the "Toate" chip must still be there to go back to
        // all scores.
        compose.onNode(hasSetTextAction() and hasText("Folder (ex: Concerte)")).performTextClearance()
        compose.onNodeWithText("Salvează").performClick()
        compose.waitForText("Nicio partitură găsită")
        compose.onNodeWithText("Toate").performClick()
        compose.waitForText("Schubert")
        compose.waitForText("Brahms")
    }

    @Test
    fun deleteRemovesRowPdfAndAnnotations() {
        val score = addScore("Handel")
        // The sidecar is written by hand at the path under filesDir named by the score id, so the
        // delete can be checked to remove it as well.
        val annotations = File(app.filesDir, "annotations/${score.id}.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        longPress("Handel")
        compose.onNodeWithText("Șterge").performClick()
        compose.waitForText("Ștergi partitura?")
        compose.onNodeWithText("Șterge").performClick()
        compose.waitForText("Raftul tău este gol")
        // An empty query lists every score here, so an empty result shows the row is gone.
        assertEquals(emptyList<Any>(), runBlocking { app.repo.search("").first() })
        // The files go after the row, so the empty shelf can show first.
        compose.waitUntil(10_000) { !score.file.exists() && !annotations.exists() }
    }
}
