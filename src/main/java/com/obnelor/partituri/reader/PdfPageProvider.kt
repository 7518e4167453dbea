/*
 * Opens a PDF read-only and, on the Default dispatcher, renders pages to white-backed bitmaps or
 * reads their sizes. One Mutex covers every page access and the final release, so only one page is
 * open at a time and close waits for any running call. After close, render and pageSize fail their
 * check with IllegalStateException.
 */
package com.obnelor.partituri.reader

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Renders PdfRenderer pages to bitmaps. Only one page may be open at a time and
 * all access is serialized through a [Mutex].
 */
internal class PdfPageProvider(file: File) {

    private val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * If the renderer cannot be built, the descriptor is closed before rethrowing, because no
     * instance exists to close it later.
     */
    private val renderer: PdfRenderer = try {
        PdfRenderer(fd)
    } catch (error: Throwable) {
        fd.close()
        throw error
    }
    private val lock = Mutex()
    private val closed = AtomicBoolean(false)

    val pageCount: Int = renderer.pageCount

    /**
     * Renders [page] at roughly [widthPx] pixels wide, capped by [MAX_PIXELS]
     * total. Returned bitmap is ARGB_8888 on a white background.
     */
    suspend fun render(page: Int, widthPx: Int): Bitmap = withContext(Dispatchers.Default) {
        // The closed check runs inside the lock, so a call that queued before close still sees the
        // flag and fails instead of using a released renderer.
        lock.withLock {
            check(!closed.get()) { "closed" }
            // use closes the page even if rendering throws, which keeps the one-open-page rule.
            renderer.openPage(page).use { p ->
                val (w, h) = fitSize(p.width, p.height, widthPx, MAX_PIXELS)
                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                p.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap
            }
        }
    }

    /** Intrinsic page size in points. */
    suspend fun pageSize(page: Int): Pair<Int, Int> = withContext(Dispatchers.Default) {
        lock.withLock {
            check(!closed.get()) { "closed" }
            renderer.openPage(page).use { p -> p.width to p.height }
        }
    }

    /**
     * Marks the provider closed and releases the renderer and the descriptor on
     * Dispatchers.IO once any in-flight render has finished.
     */
    fun close() {
        // Only the first call wins the compare-and-set, so repeated closes release resources once.
        if (!closed.compareAndSet(false, true)) return
        CoroutineScope(Dispatchers.IO).launch {
            // Waiting on the same lock delays release until any in-flight render or size query has
            // left.
            lock.withLock {
                // Best-effort: failures while closing are ignored.
                runCatching { renderer.close() }
                runCatching { fd.close() }
            }
        }
    }
}
