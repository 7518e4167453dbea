package com.obnelor.partituri.export

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import com.obnelor.partituri.annotations.PageAnnotations
import com.obnelor.partituri.annotations.Stroke
import com.obnelor.partituri.ink.PathOp
import com.obnelor.partituri.ink.isDot
import com.obnelor.partituri.ink.strokePathOps
import com.obnelor.partituri.ink.strokeWidthPx
import com.obnelor.partituri.library.Score
import com.obnelor.partituri.reader.PdfPageProvider
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Draws a stroke scaled to a [w]×[h] page: a filled dot for a dot stroke,
 * otherwise one round-capped, round-joined path built from the stroke's path ops.
 */
internal fun drawStroke(canvas: Canvas, s: Stroke, w: Float, h: Float) {
    // Strokes without points draw nothing, which also guards points[0] below.
    if (s.points.isEmpty()) return
    val width = strokeWidthPx(s.width, w)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = s.color.toInt() }
    if (isDot(s.points)) {
        // Points are page fractions scaled by w and h, while the width scales by w alone.
        canvas.drawCircle(s.points[0].x * w, s.points[0].y * h, width / 2f, paint)
        return
    }
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = width
    paint.strokeCap = Paint.Cap.ROUND
    paint.strokeJoin = Paint.Join.ROUND
    val path = Path()
    for (op in strokePathOps(s.points, w, h)) when (op) {
        is PathOp.Move -> path.moveTo(op.x, op.y)
        is PathOp.Quad -> path.quadTo(op.cx, op.cy, op.x, op.y)
        is PathOp.Line -> path.lineTo(op.x, op.y)
    }
    canvas.drawPath(path, paint)
}

/**
 * Renders [score] to [out]: one PDF page per source page, with the page's
 * strokes drawn on top when [withAnnotations]. Streams page by page (only one
 * bitmap alive at a time) into a temporary file that is moved into place at
 * the end; on failure or cancellation the temporary file is deleted.
 * Progress is reported after every page.
 */
suspend fun exportPdf(
    score: Score,
    annotations: Map<Int, PageAnnotations>,
    withAnnotations: Boolean,
    out: File,
    onProgress: (Int, Int) -> Unit = { _, _ -> },
) = withContext(Dispatchers.IO) {
    out.absoluteFile.parentFile?.mkdirs()
    // Writing goes to a sibling file so a partly written PDF never appears under the final name.
    val tmp = File(out.path + ".tmp")
    val provider = PdfPageProvider(score.file)
    val pdf = PdfDocument()
    var done = false
    try {
        val n = provider.pageCount
        // The cap depends only on page count, so an oversized score fails before any page is
        // rendered.
        val maxPixels = exportPagePixelCap(n) ?: throw ExportTooLargeException()
        onProgress(0, n)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        for (i in 0 until n) {
            ensureActive()
            val (pw, ph) = provider.pageSize(i)
            // The bitmap is up to twice the page size but drawn into the page's point rectangle,
            // so the output page keeps the source dimensions.
            val (rw, _) = exportRenderSize(pw, ph, maxPixels)
            val bmp = provider.render(i, rw)
            bmp.setHasAlpha(false)
            try {
                // PDF page numbers are 1-based; annotation keys use the 0-based index.
                val page = pdf.startPage(PdfDocument.PageInfo.Builder(pw, ph, i + 1).create())
                val canvas = page.canvas
                canvas.drawBitmap(bmp, null, RectF(0f, 0f, pw.toFloat(), ph.toFloat()), paint)
                if (withAnnotations) {
                    annotations[i]?.strokes?.forEach { drawStroke(canvas, it, pw.toFloat(), ph.toFloat()) }
                }
                pdf.finishPage(page)
            } finally {
                // Recycling in finally frees the bitmap even if drawing the page fails.
                bmp.recycle()
            }
            onProgress(i + 1, n)
        }
        // Checks cancellation once more so a cancelled export writes nothing.
        ensureActive()
        tmp.outputStream().use { pdf.writeTo(it) }
        Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING)
        // Set only after the move; otherwise the finally block deletes the temporary file.
        done = true
    } finally {
        // A failing close must not skip the provider close and temporary file cleanup.
        runCatching { pdf.close() }
        provider.close()
        if (!done) tmp.delete()
    }
}
