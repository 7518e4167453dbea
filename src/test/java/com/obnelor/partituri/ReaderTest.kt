package com.obnelor.partituri

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ReaderTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun open(title: String) {
        compose.waitForText(title)
        compose.onNodeWithText(title).performClick()
        compose.waitForDescription("Pagina 1")
    }

    @Test
    fun spreadsCycleAndAreRemembered() {
        addScore("Bartok", pages = 4)
        open("Bartok")
        compose.onNodeWithText("Pagini pe ecran: 1").performClick()
        compose.waitForDescription("Pagina 2")
        compose.onNodeWithContentDescription("Pagina 1").assertIsDisplayed()
        compose.onNodeWithContentDescription("Pagina 2").assertIsDisplayed()
        compose.onNodeWithText("‹ Înapoi").performClick()
        open("Bartok")
        compose.onNodeWithText("Pagini pe ecran: 2").performClick()
        compose.onNodeWithText("Pagini pe ecran: 3").performClick()
        compose.waitForText("Pagini pe ecran: 1")
    }

    @Test
    fun positionIsRememberedAndTheScoreSurvivesRecreation() {
        addScore("Dvorak", pages = 3)
        open("Dvorak")
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.waitForDescription("Pagina 3")
        compose.onNodeWithContentDescription("Pagina 2").assertIsDisplayed()
        compose.activityRule.scenario.recreate()
        compose.waitForDescription("Pagina 2")
        compose.onNodeWithContentDescription("Pagina 2").assertIsDisplayed()
        Espresso.pressBack()
        compose.waitForText("Biblioteca mea")
        open("Dvorak")
        compose.waitForDescription("Pagina 2")
        compose.onNodeWithContentDescription("Pagina 2").assertIsDisplayed()
        compose.onNodeWithContentDescription("Pagina 1").assertIsNotDisplayed()
    }

    @Test
    fun originalIsSharedAsACopy() {
        val score = addScore("Grieg")
        open("Grieg")
        compose.onNodeWithText("Trimite").performClick()
        compose.onNodeWithText("Original curat").performClick()
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.obnelor.partituri.fileprovider", uri.authority)
        val copy = File(app.cacheDir, "exports/" + uri.lastPathSegment)
        assertTrue(copy.name.startsWith("Grieg-"))
        assertTrue(copy.readBytes().contentEquals(score.file.readBytes()))
    }
}
