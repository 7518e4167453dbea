/*
 * Exercises the update flow against an UpdateServer built over a temporary folder holding
 * version.json and an APK. The app finds version 2.0 at start and offers it, downloads it into
 * cacheDir/updates, checks its SHA-256 and starts an installer intent through the FileProvider.
 * The activity is launched by hand with ActivityScenario once the server exists, and the empty
 * compose rule works on whatever is on screen. The tests also cover a failed download that
 * succeeds on retry, a checksum mismatch, cancelling a large download, dismissing the offer, and
 * the manifest parser on its own.
 */
package com.obnelor.partituri

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obnelor.partituri.stubs.UpdateServer
import com.obnelor.partituri.update.UpdateInfo
import com.obnelor.partituri.update.isNewer
import com.obnelor.partituri.update.parseUpdate
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The app is created lazily, so the stand-in server holds its version.json before the start-up check. */
@RunWith(AndroidJUnit4::class)
@LazyApplication(LazyLoad.ON)
class UpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Random bytes per test instance; both the served APK and the digest claimed in version.json
     * come from them.
     */
    private val apkBytes = Random.nextBytes(300_000)

    /** Serves version 2.0 with the APK that [writeApk] writes; [sha256] is what version.json claims. */
    private fun serve(sha256: String, writeApk: (File) -> Unit = { it.writeBytes(apkBytes) }): UpdateServer {
        val www = folder.newFolder("www")
        writeApk(File(www, "partituri-2.apk"))
        // The manifest always offers versionCode 2; only the sha256 field and the APK contents
        // vary between tests.
        File(www, "version.json").writeText(
            """{"versionCode": 2, "versionName": "2.0", "apkUrl": "https://app-updates.example/partituri-2.apk", "sha256": "$sha256"}""",
        )
        return UpdateServer(www)
    }

    /**
     * Lower-case hex with two digits per byte, 64 characters for SHA-256.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The activity is launched by class name and only after serve, so the app's start-up check
     * finds the manifest.
     */
    private fun start() = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_MAIN).setClassName("com.obnelor.partituri", MainActivity::class.java.name),
    )

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun newerVersionIsDownloadedCheckedAndHandedToTheInstaller() {
        serve(sha256(apkBytes)).use {
            start().use { scenario ->
                forgetFileProviderRoots()
                compose.waitForText("Versiune nouă 2.0")
                val served = File(folder.root, "www/partituri-2.apk")
                // Moving the APK away makes the first download fail and shows "Reîncearcă".
                // Putting it back lets the retry succeed.
                served.renameTo(File(folder.root, "away.apk"))
                click("Descarcă")
                compose.waitForText("Reîncearcă")
                File(folder.root, "away.apk").renameTo(served)
                click("Reîncearcă")
                compose.waitForText("Instalează")
                // Exactly one file must be left in updates, equal to the served bytes.
                val apk = File(app.cacheDir, "updates").listFiles()!!.single()
                assertTrue(apk.readBytes().contentEquals(apkBytes))
                click("Instalează")
                // Robolectric records the intent instead of starting an installer. It must be an
                // ACTION_VIEW for the APK MIME type, through the app's FileProvider, with read
                // access granted.
                scenario.onActivity { activity ->
                    val install = shadowOf(activity).nextStartedActivity
                    assertEquals(Intent.ACTION_VIEW, install.action)
                    assertEquals("application/vnd.android.package-archive", install.type)
                    assertEquals("com.obnelor.partituri.fileprovider", install.data!!.authority)
                    assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
                }
                click("Mai târziu")
                compose.waitForNoText("Versiunea 2.0 este gata")
            }
        }
    }

    @Test
    fun checksumMismatchFailsAndRemovesTheFile() {
        // Sixty-four zeros never match the served APK's digest. The download must fail and leave
        // updates empty or missing.
        serve("0".repeat(64)).use {
            start().use {
                compose.waitForText("Versiune nouă 2.0")
                click("Descarcă")
                compose.waitForText("Reîncearcă")
                assertTrue(File(app.cacheDir, "updates").list().isNullOrEmpty())
                click("Închide")
                compose.waitForNoText("Actualizarea a eșuat")
            }
        }
    }

    @Test
    fun oneTapOnRenuntaStopsTheDownloadAndLeavesNoPartialFile() {
        // A sparse 1 GiB APK; the download is cancelled, so the claimed sha256 is never checked.
        serve("0".repeat(64)) { apk -> RandomAccessFile(apk, "rw").use { it.setLength(1L shl 30) } }.use {
            start().use {
                compose.waitForText("Versiune nouă 2.0")
                click("Descarcă")
                val updates = File(app.cacheDir, "updates")
                // Waiting for a non-empty file means the download is in progress. One tap on
                // "Renunță" must then empty the folder and remove the progress text.
                compose.waitUntil(10_000) { updates.listFiles()?.any { it.length() > 0 } == true }
                click("Renunță")
                compose.waitUntil(10_000) { updates.list().isNullOrEmpty() }
                compose.waitForNoText("Se descarcă versiunea 2.0")
            }
        }
    }

    @Test
    fun laterDismissesTheOffer() {
        serve(sha256(apkBytes)).use {
            start().use {
                compose.waitForText("Versiune nouă 2.0")
                click("Mai târziu")
                compose.waitForNoText("Versiune nouă 2.0")
            }
        }
    }

    @Test
    fun manifestMustNameAnHttpsApkOnTheUpdateHost() {
        // A manifest with versionCode 3 and the given apkUrl, plus any extra JSON fields appended.
        fun manifest(apk: String, extra: String = "") =
            """{"versionCode": 3, "versionName": "3.0", "apkUrl": "$apk"$extra}"""
        val url = "https://app-updates.example/a.apk"
        // With no sha256 field the result equals a three-argument UpdateInfo.
        assertEquals(UpdateInfo(3, "3.0", url), parseUpdate(manifest(url)))
        // The URL must use https and name the update host. A different host is refused, even when
        // the update host appears after an "@".
        assertNull(parseUpdate(manifest("http://app-updates.example/a.apk")))
        assertNull(parseUpdate(manifest("https://evil.example/a.apk")))
        assertNull(parseUpdate(manifest("https://evil.example@app-updates.example/a.apk")))
        // An upper-case 64-digit hex digest is accepted and lower-cased. A short value or a JSON
        // null makes the whole manifest null.
        assertEquals("ab".repeat(32), parseUpdate(manifest(url, """, "sha256": "${"AB".repeat(32)}""""))?.sha256)
        assertNull(parseUpdate(manifest(url, """, "sha256": "abc"""")))
        assertNull(parseUpdate(manifest(url, """, "sha256": null""")))
        // versionCode must be a JSON integer, so a string or 3.5 is refused, as is text that is
        // not JSON.
        assertNull(parseUpdate("""{"versionCode": "3", "versionName": "3.0", "apkUrl": "$url"}"""))
        assertNull(parseUpdate("""{"versionCode": 3.5, "versionName": "3.0", "apkUrl": "$url"}"""))
        assertNull(parseUpdate("not json"))
        // The offer's versionCode must be above the given installed code: 2 over 1 is newer, 1
        // over 1 is not.
        assertTrue(isNewer(UpdateInfo(2, "2.0", url), 1))
        assertFalse(isNewer(UpdateInfo(1, "1.0", url), 1))
    }
}
