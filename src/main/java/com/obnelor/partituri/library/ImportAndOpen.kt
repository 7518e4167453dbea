/*
 * Imports a document into the currently selected folder. It then opens the resulting score, or
 * shows the error message in a snackbar, with a fixed fallback text when the error has no message.
 */
package com.obnelor.partituri.library

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

private suspend fun importAndOpen(
    repository: LibraryRepository,
    uri: Uri,
    folder: MutableState<String>,
    onOpen: (Score) -> Unit,
    snackbar: SnackbarHostState,
) {
    repository.import(uri, currentFolder(folder))
        .onSuccess { score -> onOpen(score) }
        .onFailure { error ->
            snackbar.showSnackbar(error.message ?: "Importul a eșuat")
        }
}
