package com.obnelor.partituri.library

import android.net.Uri
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

sealed interface ImportEvent {
    data class Imported(val score: Score) : ImportEvent
    data class Failed(val message: String) : ImportEvent
    data object Duplicate : ImportEvent
}

/**
 * Imports the PDFs that other apps hand over. Events wait in an unbounded channel, so what happens
 * while no activity collects is delivered at the next start.
 */
class IntentImporter(
    private val repo: LibraryRepository,
    private val scope: CoroutineScope,
) {
    private val channel = Channel<ImportEvent>(Channel.UNLIMITED)
    private val running = ConcurrentHashMap.newKeySet<Uri>()

    val events: Flow<ImportEvent> = channel.receiveAsFlow()

    fun submit(uri: Uri) {
        if (!running.add(uri)) {
            channel.trySend(ImportEvent.Duplicate)
            return
        }
        scope.launch {
            try {
                val result = repo.import(uri)
                channel.send(
                    result.fold(
                        { ImportEvent.Imported(it) },
                        { ImportEvent.Failed(it.message ?: "Importul a eșuat") },
                    ),
                )
            } finally {
                running.remove(uri)
            }
        }
    }
}
