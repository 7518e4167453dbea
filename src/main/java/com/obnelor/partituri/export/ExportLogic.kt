package com.obnelor.partituri.export

import com.obnelor.partituri.reader.fitSize
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * Pure logic for the PDF export feature: naming, render scaling under a pixel
 * budget, adaptive per-page pixel caps, progress fractions, unique final
 * names and cleanup of old export files.
 */
private const val FALLBACK_NAME = "partitura"
private const val MAX_NAME = 100
private val PDF_EXT = Regex("""\.pdf$""", RegexOption.IGNORE_CASE)

/** Filesystem-unsafe characters → '_'; everything else is kept. */
private val BAD_CHARS = Regex("""[\\/:*?"<>|\p{Cntrl}]""")

private fun sanitize(title: String, reserve: Int): String {
    // A title of only dots or spaces ends up empty here and takes the fallback name; a title of
    // only unsafe characters becomes underscores instead.
    val base = title.trim().replace(PDF_EXT, "").replace(BAD_CHARS, "_").trim().trim('.', ' ')
    val name = base.ifEmpty { FALLBACK_NAME }
    // Reserving the suffix length keeps the full name within 100 characters, e.g. "-adnotat.pdf"
    // is 12, so the base is cut to 88. At least one character is always kept.
    return name.take((MAX_NAME - reserve).coerceAtLeast(1))
}

/** `<titlu>[-adnotat].pdf`, sanitized, max 100 chars. */
fun exportFileName(title: String, annotated: Boolean): String {
    val suffix = (if (annotated) "-adnotat" else "") + ".pdf"
    return sanitize(title, suffix.length) + suffix
}

/** `<titlu>-adnotari.json` for the annotation backup export. */
fun backupFileName(title: String): String =
    sanitize(title, "-adnotari.json".length) + "-adnotari.json"

/** Page render size at twice the page width in points, limited to [maxPixels]. */
fun exportRenderSize(pageWPt: Int, pageHPt: Int, maxPixels: Int = EXPORT_MAX_PIXELS): Pair<Int, Int> =
    fitSize(pageWPt, pageHPt, pageWPt * 2, maxPixels)

/**
 * Adaptive ceiling: [EXPORT_TOTAL_BUDGET_PIXELS] spread over the pages,
 * clamped to [EXPORT_MIN_PAGE_PIXELS]..[EXPORT_MAX_PIXELS]. null = even the
 * minimum per page exceeds the total budget → [ExportTooLargeException].
 */
const val EXPORT_MIN_PAGE_PIXELS = 1_000_000
const val EXPORT_MAX_PIXELS = 6_000_000
const val EXPORT_NOMINAL_PAGE_PIXELS = 2_000_000
const val EXPORT_TOTAL_BUDGET_PIXELS = 400_000_000L

fun exportPagePixelCap(pageCount: Int): Int? {
    // A zero or negative page count gets the full cap and never reaches the division.
    if (pageCount <= 0) return EXPORT_MAX_PIXELS
    // Multiplied as Long to avoid Int overflow; more than 400 pages gives null.
    if (pageCount.toLong() * EXPORT_MIN_PAGE_PIXELS > EXPORT_TOTAL_BUDGET_PIXELS) return null
    // 100 pages give 4,000,000; 50 pages give 8,000,000, clamped to 6,000,000; 300 give 1,333,333.
    return (EXPORT_TOTAL_BUDGET_PIXELS / pageCount)
        .coerceIn(EXPORT_MIN_PAGE_PIXELS.toLong(), EXPORT_MAX_PIXELS.toLong())
        .toInt()
}

/** True when the cap degraded below the nominal size. */
fun exportResolutionReduced(pageCount: Int): Boolean =
    (exportPagePixelCap(pageCount) ?: 0) < EXPORT_NOMINAL_PAGE_PIXELS

/** Unique stamp: current time plus a process-wide counter. */
private val exportCounter = AtomicLong()
/**
 * The counter keeps stamps distinct when two exports start in the same millisecond.
 */
fun nextExportStamp(): String = "${System.currentTimeMillis()}-${exportCounter.incrementAndGet()}"

/** Inserts `-<stamp>` before the extension, or appends it when there is none. */
fun uniqueExportName(name: String, stamp: String): String {
    val dot = name.lastIndexOf('.')
    // No dot, or only a leading dot, appends the stamp, e.g. "a.pdf" becomes "a-<stamp>.pdf".
    return if (dot <= 0) "$name-$stamp" else name.substring(0, dot) + "-$stamp" + name.substring(dot)
}

/** Progress fraction clamped to [0,1]; an empty total is complete. */
fun exportFraction(done: Int, total: Int): Float =
    if (total <= 0) 1f else (done.toFloat() / total).coerceIn(0f, 1f)

/** Deletes files in [dir] untouched for longer than [maxAgeMs]. */
fun cleanOldExports(dir: File, maxAgeMs: Long = 24 * 60 * 60 * 1_000L, nowMs: Long = System.currentTimeMillis()) {
    // A missing or unreadable directory lists as null and nothing is deleted; subdirectories are
    // skipped.
    dir.listFiles()?.forEach { f ->
        if (f.isFile && nowMs - f.lastModified() > maxAgeMs) f.delete()
    }
}
