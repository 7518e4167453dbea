/*
 * Holds fixed composable lambdas: a translucent white text label for a row, and two Int-taking
 * lambdas that draw nothing.
 */
package com.obnelor.partituri.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsReaderScreen {
    val backLabel: @Composable RowScope.() -> Unit = { Text(
            text = "\u2039 Înapoi",
            color = Color.White.copy(alpha = 0.7f),
        ) }

    val noPageOverlay: @Composable (Int) -> Unit = {}

    val noPageOverlayFor: @Composable (Int) -> Unit = {}
}
