/*
 * Stand-in for Android's launcher, run under Robolectric (the app's host here): starts MainActivity
 * as the launcher would, or, given -Dpdf=<file>, with an ACTION_VIEW intent for that PDF as another
 * app would. The update server stand-in runs meanwhile, offering version 2.0, so the update dialog
 * shows. Then it prints the texts on the screen and writes a PNG of it, dialogs included (-Dpng,
 * default target/screen.png).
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
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.view.View
import android.view.WindowManagerGlobal
import com.obnelor.partituri.MainActivity
import com.obnelor.partituri.stubs.UpdateServer
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
@LazyApplication(LazyLoad.ON)
class Launcher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val www = Files.createTempDirectory("update-server").toFile()
        val apk = File(www, "partituri-2.apk").apply { writeText("stand-in APK of version 2.0") }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        File(www, "version.json").writeText(
            """{"versionCode": 2, "versionName": "2.0", "apkUrl": "https://app-updates.example/${apk.name}", "sha256": "$sha"}""",
        )
        UpdateServer(www).use { launch() }
    }

    private fun launch() {
        val pdf = System.getProperty("pdf").orEmpty()
        val intent = if (pdf.isBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(pdf).absoluteFile), "application/pdf")
        }
        intent.setClassName("com.obnelor.partituri", MainActivity::class.java.name)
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
                val screen = activity.window.decorView
                val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Every window: the activity's, then dialogs over it, centred as dialogs are.
                for (view in ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")) {
                    canvas.save()
                    canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
                    view.draw(canvas)
                    canvas.restore()
                }
                val png = File(System.getProperty("png") ?: "target/screen.png").absoluteFile
                png.parentFile?.mkdirs()
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("=== Screen written to $png ===")
            }
        }
    }
}
