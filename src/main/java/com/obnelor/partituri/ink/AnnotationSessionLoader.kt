package com.obnelor.partituri.ink

import com.obnelor.partituri.annotations.AnnotationStore
import com.obnelor.partituri.annotations.PageAnnotations
import java.io.File
import java.io.IOException

/**
 * Loads a score's sidecar **off the main thread** — call from a coroutine
 * on `Dispatchers.IO`. I/O failures are returned as `Result.failure`.
 */
object AnnotationSessionLoader {
    /**
     * Only IOException becomes a failure; other exceptions from AnnotationStore.load still
     * propagate.
     */
    fun load(file: File): Result<Map<Int, PageAnnotations>> = try {
        Result.success(AnnotationStore.load(file))
    } catch (e: IOException) {
        Result.failure(e)
    }
}
