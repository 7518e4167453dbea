package com.obnelor.partituri.library

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.obnelor.partituri.reader.PdfPageProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val THUMB_WIDTH = 400

/** Covers: the first page rendered once and cached as `<id>.png` in [dir]. */
class ThumbnailLoader(private val dir: File) {
    /** The cover, or null when the PDF can't be rendered. */
    suspend fun load(score: Score): Bitmap? = withContext(Dispatchers.IO) {
        val cached = File(dir, "${score.id}.png")
        if (cached.exists()) BitmapFactory.decodeFile(cached.path)?.let { return@withContext it }
        val bitmap = try {
            val provider = PdfPageProvider(score.file)
            try { provider.render(0, THUMB_WIDTH) } finally { provider.close() }
        } catch (e: Exception) {
            return@withContext null
        }
        dir.mkdirs()
        runCatching { cached.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        bitmap
    }
}
