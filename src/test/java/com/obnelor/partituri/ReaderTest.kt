/*
 * Opens scores in the reader from the library and checks that the pages-per-screen button and the
 * reading position are kept after leaving the score and after the activity is recreated. Pages are
 * told apart by their "Pagina N" content descriptions.
 */
package com.obnelor.partituri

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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ReaderTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun spreadsCycleAndAreRemembered() {
        addScore("Bartok", pages = 4)
        compose.open("Bartok")
        // The button's label holds the current count. One tap from 1 must show pages 1 and 2 on
        // screen together.
        compose.onNodeWithText("Pagini pe ecran: 1").performClick()
        compose.waitForDescription("Pagina 2")
        compose.onNodeWithContentDescription("Pagina 1").assertIsDisplayed()
        compose.onNodeWithContentDescription("Pagina 2").assertIsDisplayed()
        compose.onNodeWithText("‹ Înapoi").performClick()
        compose.open("Bartok")
        // Reopening shows the label at 2, so the count was kept. From 3 the next tap wraps round
        // to 1.
        compose.onNodeWithText("Pagini pe ecran: 2").performClick()
        compose.onNodeWithText("Pagini pe ecran: 3").performClick()
        compose.waitForText("Pagini pe ecran: 1")
    }

    @Test
    fun positionIsRememberedAndTheScoreSurvivesRecreation() {
        addScore("Dvorak", pages = 3)
        compose.open("Dvorak")
        // A swipe left turns to page 2. After the activity is recreated, and again after leaving
        // and reopening the score, page 2 must show and page 1 must be off screen.
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.waitForPage(2)
        compose.activityRule.scenario.recreate()
        compose.waitForPage(2)
        Espresso.pressBack()
        compose.waitForText("Biblioteca mea")
        compose.open("Dvorak")
        compose.waitForPage(2)
        compose.onNodeWithContentDescription("Pagina 1").assertIsNotDisplayed()
    }
}
