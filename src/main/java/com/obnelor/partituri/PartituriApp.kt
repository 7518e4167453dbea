/*
 * Builds the app-wide objects once when the process starts: the Room database, the library
 * repository over the scores and annotations folders, the thumbnail cache, the intent importer and
 * the update manager. Activities reach them through the Application instance, and an update check
 * starts straight away.
 */
package com.obnelor.partituri

import android.app.Application
import androidx.room.Room
import com.obnelor.partituri.library.IntentImporter
import com.obnelor.partituri.library.LibraryDatabase
import com.obnelor.partituri.library.LibraryRepository
import com.obnelor.partituri.library.RendererPdfValidator
import com.obnelor.partituri.library.ThumbnailLoader
import com.obnelor.partituri.update.UpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.io.File

class PartituriApp : Application() {
    /**
     * These are assigned only in onCreate; reading one before that throws an
     * uninitialized-property exception.
     */
    lateinit var repo: LibraryRepository
        private set
    lateinit var thumbs: ThumbnailLoader
        private set
    lateinit var importer: IntentImporter
        private set
    lateinit var updates: UpdateManager
        private set

    override fun onCreate() {
        super.onCreate()
        val db = Room.databaseBuilder(this, LibraryDatabase::class.java, "library.db").build()
        repo = LibraryRepository(db.scoreDao(), File(filesDir, "scores"), RendererPdfValidator(), contentResolver, File(filesDir, "annotations"))
        thumbs = ThumbnailLoader(File(cacheDir, "thumbs"))
        // With SupervisorJob, one failing child coroutine does not cancel its siblings in the
        // scope; the work runs on the Default dispatcher.
        importer = IntentImporter(repo, CoroutineScope(SupervisorJob() + Dispatchers.Default))
        updates = UpdateManager(
            CoroutineScope(SupervisorJob() + Dispatchers.Default),
            File(cacheDir, "updates"),
            packageManager.getPackageInfo(packageName, 0).versionCode,
        )
        // The check starts once per process, at creation.
        updates.checkOnce()
    }
}
