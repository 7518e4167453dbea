/*
 * Stand-in for Android's launcher, run under Robolectric (the app's host here): starts MainActivity
 * as the launcher would, or, given -Dpdf=<file>, with an ACTION_VIEW intent for that PDF as another
 * app would. Then it prints the texts on the screen and writes a PNG of it (-Dpng, default
 * target/screen.png).
 */
package com.obnelor.partituri.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obnelor.partituri.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class Launcher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val pdf = System.getProperty("pdf").orEmpty()
        val intent = if (pdf.isBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(pdf).absoluteFile), "application/pdf")
        }
        intent.setClassName(ApplicationProvider.getApplicationContext(), MainActivity::class.java.name)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            val deadline = System.currentTimeMillis() + 5_000
            // Imports, renders and the update check run off the main thread; give them time to land.
            while (System.currentTimeMillis() < deadline) {
                compose.waitForIdle()
                Thread.sleep(100)
            }
            val texts = compose.onAllNodes(SemanticsMatcher("has text") { true }, useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node ->
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                }.filter { it.isNotBlank() }
            println("=== On the screen ===")
            texts.forEach { println(it) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val png = File(System.getProperty("png") ?: "target/screen.png").absoluteFile
                png.parentFile?.mkdirs()
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("=== Screen written to $png ===")
            }
        }
    }
}
