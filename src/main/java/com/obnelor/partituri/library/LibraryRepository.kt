/*
 * Imports PDF scores into scoresDir and records each one through the DAO, naming the stored file
 * after the row id. import turns a content Uri into a display name and stream, then hands off to
 * importFrom. importFrom copies to a temp file, validates it, inserts the row, then moves the file
 * to "<id>.pdf". search and delete rebuild file paths from the same id, so each row and its file
 * must stay paired.
 */
package com.obnelor.partituri.library

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class LibraryRepository(
    private val dao: ScoreDao,
    private val scoresDir: File,
    private val validator: PdfValidator,
    private val resolver: ContentResolver? = null,
    private val annotationsDir: File? = null,
    private val mover: (File, File) -> Unit = { from, to ->
        if (!from.renameTo(to)) {
            from.copyTo(to, overwrite = true); from.delete()
        }
    },
) {
    suspend fun import(uri: Uri, folder: String? = null): Result<Score> =
        withContext(Dispatchers.IO) {
            // Without a resolver the failure is returned as a Result instead of thrown.
            val cr = resolver ?: return@withContext Result.failure(IllegalStateException("No ContentResolver"))
            // Query errors are swallowed; the name falls back to the last path segment, then to a
            // fixed title.
            val displayName = runCatching {
                cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }.getOrNull() ?: uri.lastPathSegment ?: "Partitură"
            importFrom(ImportSource(displayName) {
                cr.openInputStream(uri)
                    ?: throw IllegalStateException("Nu pot deschide fișierul")
            }, folder)
        }

    suspend fun importFrom(source: ImportSource, folder: String? = null): Result<Score> =
        withContext(Dispatchers.IO) {
            runCatching {
                scoresDir.mkdirs()
                // The temp file sits in scoresDir so the later rename usually stays on one file
                // system.
                val tmp = File.createTempFile("import", ".tmp", scoresDir)
                try {
                    source.open().use { input -> tmp.outputStream().use { out -> input.copyTo(out) } }
                    require(validator.isValid(tmp)) { "Fișierul nu este un PDF valid sau este protejat cu parolă" }
                    // "Bach.pdf" gives "Bach"; ".pdf" becomes blank and falls back to the default
                    // title.
                    val title = source.fileName.removeSuffix(".pdf").removeSuffix(".PDF").ifBlank { "Partitură" }
                    // The row is inserted before the move because the final file name needs its
                    // id.
                    val id = dao.insert(ScoreEntity(title = title, folder = folder))
                    val final = File(scoresDir, "$id.pdf")
                    try {
                        mover(tmp, final)
                    } catch (t: Throwable) {
                        // Anulează înregistrarea; erorile de curăţare se ataşează la eroarea originală.
                        runCatching { final.delete(); dao.delete(id) }
                            .exceptionOrNull()?.let { t.addSuppressed(it) }
                        throw t
                    }
                    Score(id, title, folder, final)
                } finally {
                    // After a successful move the temp file is gone and this delete does nothing.
                    tmp.delete()
                }
            }
        }

    /** Rezultate live, filtrate după titlu sau folder fără diferenţă între majuscule. */
    fun search(q: String): Flow<List<Score>> =
        dao.observeAll().map { list ->
            val needle = q.trim()
            // A blank or whitespace query keeps every row.
            list.filter {
                needle.isBlank() || it.title.contains(needle, ignoreCase = true) ||
                    it.folder?.contains(needle, ignoreCase = true) == true
            }
                .map { Score(it.id, it.title, it.folder, File(scoresDir, "${it.id}.pdf")) }
        }

    suspend fun move(id: Long, folder: String?) {
        // A folder of "  " becomes null, clearing the folder.
        dao.setFolder(id, folder?.trim()?.ifBlank { null })
    }

    /** Şterge întâi înregistrarea, apoi fişierele asociate. */
    suspend fun delete(id: Long) {
        // File delete results are ignored, so a missing file does not stop the rest.
        dao.delete(id)
        withContext(Dispatchers.IO) {
            File(scoresDir, "$id.pdf").delete()
            File(scoresDir, "$id.png").delete()
            annotationsDir?.let {
                File(it, "$id.json").delete()
                File(it, "$id.json.tmp").delete()
            }
        }
    }
}
