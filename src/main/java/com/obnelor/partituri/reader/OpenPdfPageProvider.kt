/*
 * Opens a PdfPageProvider on the score's file, turning any thrown error into a failed Result.
 */
package com.obnelor.partituri.reader

import com.obnelor.partituri.library.Score

internal suspend fun openPageProvider(score: Score): Result<PdfPageProvider> = try {
    Result.success(PdfPageProvider(score.file))
} catch (t: Throwable) {
    Result.failure(t)
}
