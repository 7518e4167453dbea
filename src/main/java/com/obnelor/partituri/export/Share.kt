package com.obnelor.partituri.export

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.obnelor.partituri.library.Score
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** `<cache>/exports` directory. */
fun exportsDir(ctx: Context): File = File(ctx.cacheDir, "exports")

/** Opens the system share sheet for a file copied to the exports cache. */
fun shareFile(ctx: Context, file: File, mime: String, chooserTitle: String) {
    // The file must lie under a path configured for this FileProvider authority, or getUriForFile
    // throws.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(send, chooserTitle).apply {
        // The grant is set on the chooser as well, so the app picked from the share sheet can read
        // the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Starting an activity from a non-Activity context requires a new task, or startActivity
        // throws.
        if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    ctx.startActivity(chooser)
}

/** Copies the original score file to the cache and returns it (for sharing). */
suspend fun prepareOriginalCopy(ctx: Context, score: Score): File =
    withContext(Dispatchers.IO) {
        val dir = exportsDir(ctx).apply { mkdirs() }
        cleanOldExports(dir)
        // The stamp gives each export its own name, so an earlier export of the same score is not
        // replaced.
        val out = File(dir, uniqueExportName(exportFileName(score.title, annotated = false), nextExportStamp()))
        score.file.copyTo(out, overwrite = true)
        out
    }

/** Copies the annotations sidecar to the cache; null when the score has none. */
suspend fun prepareBackupCopy(ctx: Context, score: Score, annotationsFile: File): File? =
    withContext(Dispatchers.IO) {
        // Returns before the exports directory is created or pruned.
        if (!annotationsFile.exists()) return@withContext null
        val dir = exportsDir(ctx).apply { mkdirs() }
        cleanOldExports(dir)
        val out = File(dir, uniqueExportName(backupFileName(score.title), nextExportStamp()))
        annotationsFile.copyTo(out, overwrite = true)
        out
    }

/** The target file for an annotated export copy. */
fun annotatedExportFile(ctx: Context, score: Score): File {
    val dir = exportsDir(ctx).apply { mkdirs() }
    cleanOldExports(dir)
    return File(dir, uniqueExportName(exportFileName(score.title, annotated = true), nextExportStamp()))
}
