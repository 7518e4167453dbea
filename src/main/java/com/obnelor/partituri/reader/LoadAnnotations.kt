/*
 * Delegates loading a file's per-page annotations, keyed by Int page, to AnnotationSessionLoader,
 * returning its Result unchanged.
 */
package com.obnelor.partituri.reader

import com.obnelor.partituri.annotations.PageAnnotations
import com.obnelor.partituri.ink.AnnotationSessionLoader
import java.io.File

internal suspend fun readAnnotations(annFile: File): Result<Map<Int, PageAnnotations>> =
    AnnotationSessionLoader.load(annFile)
