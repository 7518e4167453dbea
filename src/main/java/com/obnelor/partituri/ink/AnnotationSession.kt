package com.obnelor.partituri.ink

import com.obnelor.partituri.annotations.AnnotationStore
import com.obnelor.partituri.annotations.PageAnnotations
import com.obnelor.partituri.annotations.Stroke
import java.io.File
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AnnotationSession(
    private val file: File,
    private val scope: CoroutineScope,
    private val debounceMs: Long = 1_000L,
    initial: Map<Int, PageAnnotations> = emptyMap(),
    private val writer: (File, String) -> Unit = AnnotationStore::writeAtomic,
) {
    /**
     * Copies only the map; the PageAnnotations values are shared with the caller.
     */
    private val pages = HashMap<Int, PageAnnotations>(initial)
    /**
     * Each entry is the page an edit happened on, so undo and redo reach that page's own history.
     */
    private val undoPages = ArrayDeque<Int>()
    private val redoPages = ArrayDeque<Int>()
    private var job: Job? = null
    private val pending = LinkedHashSet<() -> Unit>()

    fun page(i: Int): PageAnnotations = pages.getOrPut(i) { PageAnnotations() }

    fun commit(pageIndex: Int, stroke: Stroke) {
        page(pageIndex).add(stroke)
        // A new edit ends the redo chain.
        undoPages.addLast(pageIndex); redoPages.clear()
        changed()
    }

    fun erased(pageIndex: Int) {
        undoPages.addLast(pageIndex); redoPages.clear()
        changed()
    }

    fun undo(): Int? {
        // Entries for pages with nothing left to undo are dropped, and older ones are tried;
        // returns null when none apply.
        while (undoPages.isNotEmpty()) {
            val pi = undoPages.removeLast()
            if (page(pi).undo() != null) {
                redoPages.addLast(pi)
                changed()
                return pi
            }
        }
        return null
    }

    fun redo(): Int? {
        while (redoPages.isNotEmpty()) {
            val pi = redoPages.removeLast()
            if (page(pi).redo() != null) {
                undoPages.addLast(pi)
                changed()
                return pi
            }
        }
        return null
    }

    fun registerPending(hook: () -> Unit): () -> Unit {
        pending += hook
        return { pending -= hook }
    }

    fun changed() {
        // Each change restarts the delay, so a burst of edits is written once, debounceMs after
        // the last one.
        job?.cancel()
        job = scope.launch {
            delay(debounceMs)
            // Snapshot and encode on the scope's dispatcher, write off-main.
            val version = nextVersion()
            val payload = encodeNow()
            withContext(Dispatchers.IO) { writeText(version, payload) }
        }
    }

    fun flush() {
        // Iterates a copy because a hook may unregister itself while running.
        pending.toList().forEach { it() }
        // Only a session with changes writes, so a score never written on gets no sidecar.
        val changedSinceFlush = job != null
        job?.cancel(); job = null
        // Writes synchronously on the calling thread.
        if (changedSinceFlush) writeNow()
    }

    /**
     * Pages without strokes are left out of the saved data.
     */
    private fun encodeNow() = AnnotationStore.encode(pages.filterValues { it.strokes.isNotEmpty() })

    private fun writeNow() {
        val v = nextVersion()
        writeText(v, encodeNow())
    }

    private var encodeVersion = 0L
    private var writtenVersion = 0L
    private val writeLock = Any()

    internal fun nextVersion(): Long { encodeVersion += 1; return encodeVersion }

    internal fun writeText(version: Long, text: String) {
        synchronized(writeLock) {
            // out-of-order background jobs must not roll the file back:
            // only the most recently serialized snapshot may hit disk.
            if (version <= writtenVersion) return
            // write failures are swallowed; the version is recorded only on
            // success so a later write can still land.
            if (runCatching { writer(file, text) }.isSuccess) writtenVersion = version
        }
    }

    /** Flush and hand back a copy of the current in-memory map. */
    fun flushAndSnapshot(): Map<Int, PageAnnotations> {
        flush()
        // Fresh stroke lists, so later edits to the session do not change the returned map.
        return pages.filterValues { it.strokes.isNotEmpty() }
            .mapValues { (_, a) -> PageAnnotations(a.strokes.toMutableList()) }
    }

    /**
     * Drops the scheduled write without saving.
     */
    fun cancelPending() { job?.cancel() }
}
