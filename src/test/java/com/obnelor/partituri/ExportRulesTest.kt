package com.obnelor.partituri

import com.obnelor.partituri.export.EXPORT_MAX_PIXELS
import com.obnelor.partituri.export.backupFileName
import com.obnelor.partituri.export.cleanOldExports
import com.obnelor.partituri.export.exportFileName
import com.obnelor.partituri.export.exportFraction
import com.obnelor.partituri.export.exportPagePixelCap
import com.obnelor.partituri.export.exportResolutionReduced
import com.obnelor.partituri.export.nextExportStamp
import com.obnelor.partituri.export.uniqueExportName
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ExportRulesTest {
    @Test
    fun namesAreSafeAndShort() {
        assertEquals("Ave_Maria-adnotat.pdf", exportFileName(" Ave/Maria.PDF ", annotated = true))
        assertEquals("partitura.pdf", exportFileName(" .. ", annotated = false))
        assertEquals("a_b-adnotari.json", backupFileName("a:b"))
        val long = exportFileName("x".repeat(300), annotated = true)
        assertEquals(100, long.length)
        assertTrue(long.endsWith("-adnotat.pdf"))
    }

    @Test
    fun pixelCapsShrinkWithLengthUntilRefused() {
        assertEquals(EXPORT_MAX_PIXELS, exportPagePixelCap(0))
        assertEquals(EXPORT_MAX_PIXELS, exportPagePixelCap(50))
        assertEquals(4_000_000, exportPagePixelCap(100))
        assertEquals(1_000_000, exportPagePixelCap(400))
        assertNull(exportPagePixelCap(401))
        assertFalse(exportResolutionReduced(200))
        assertTrue(exportResolutionReduced(201))
        assertTrue(exportResolutionReduced(401))
        assertEquals(1f, exportFraction(5, 0))
        assertEquals(0.5f, exportFraction(1, 2))
        assertEquals(1f, exportFraction(3, 2))
    }

    @Test
    fun stampsKeepNamesApart() {
        assertNotEquals(nextExportStamp(), nextExportStamp())
        assertEquals("a-s.pdf", uniqueExportName("a.pdf", "s"))
        assertEquals("a-s", uniqueExportName("a", "s"))
        assertEquals(".pdf-s", uniqueExportName(".pdf", "s"))
    }

    @Test
    fun cleanupDeletesOnlyOldFiles() {
        val dir = Files.createTempDirectory("exports").toFile()
        val old = dir.resolve("old.pdf").apply { writeText("x"); setLastModified(1_000) }
        val fresh = dir.resolve("new.pdf").apply { writeText("x"); setLastModified(90_000_000) }
        val sub = dir.resolve("sub").apply { mkdir(); setLastModified(1_000) }
        cleanOldExports(dir, maxAgeMs = 86_400_000, nowMs = 100_000_000)
        assertFalse(old.exists())
        assertTrue(fresh.exists())
        assertTrue(sub.exists())
        cleanOldExports(dir.resolve("missing"))
    }
}
