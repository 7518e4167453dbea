/*
 * Launches MainActivity with no scores imported and checks that the library title and the
 * empty-shelf text are in the tree at once, without waiting.
 */
package com.obnelor.partituri

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheEmptyShelf() {
        compose.onNodeWithText("Biblioteca mea").assertExists()
        compose.onNodeWithText("Raftul tău este gol").assertExists()
    }
}
