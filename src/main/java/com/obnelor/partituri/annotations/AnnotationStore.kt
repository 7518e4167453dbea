package com.obnelor.partituri.annotations

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * On-disk persistence for annotations: a JSON map from page index to [PageAnnotations].
 */
object AnnotationStore {
    /**
     * Unknown JSON keys are skipped, so files with extra fields still load.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = MapSerializer(Int.serializer(), PageAnnotations.serializer())

    /** A missing file → empty; a corrupt/incompatible file is preserved alongside
     *  (`<name>.corrupt.<ts>`) and then loads as empty. An I/O failure propagates. */
    @Throws(IOException::class)
    fun load(file: File): Map<Int, PageAnnotations> {
        if (!file.exists()) return emptyMap()
        val text = file.readText()
        return try {
            json.decodeFromString(serializer, text)
        } catch (e: SerializationException) {
            // If moving the file aside fails with an IOException, it propagates from load.
            preserveCorrupt(file)
            emptyMap()
        } catch (e: IllegalArgumentException) {
            preserveCorrupt(file)
            emptyMap()
        }
    }

    /** Moves a corrupt file aside (unique `.corrupt.<ts>` name), falling back to a copy. */
    @Throws(IOException::class)
    private fun preserveCorrupt(file: File) {
        val ts = System.currentTimeMillis()
        var dest = File(file.path + ".corrupt.$ts")
        var i = 1
        // A numeric suffix keeps names unique when two files go aside in the same millisecond.
        while (dest.exists()) {
            dest = File(file.path + ".corrupt.$ts.$i")
            i++
        }
        try {
            // If the move fails, the copy leaves the original in place, to be overwritten by the
            // next save.
            Files.move(file.toPath(), dest.toPath())
        } catch (e: Exception) {
            Files.copy(file.toPath(), dest.toPath())
        }
    }

    fun encode(data: Map<Int, PageAnnotations>): String = json.encodeToString(serializer, data)

    fun save(file: File, data: Map<Int, PageAnnotations>) {
        writeAtomic(file, encode(data))
    }

    /** Writes to a `.tmp` sibling, then moves it over [file] (atomically where supported). */
    fun writeAtomic(file: File, text: String) {
        // Creating parent directories first keeps the temp write from failing on a new path.
        file.absoluteFile.parentFile?.mkdirs()
        // Fixed temp name, so a leftover from an interrupted write is overwritten.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(text)
        try {
            Files.move(
                tmp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (e: AtomicMoveNotSupportedException) {
            // Without atomic move, a crash mid-replace could leave the target incomplete.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
