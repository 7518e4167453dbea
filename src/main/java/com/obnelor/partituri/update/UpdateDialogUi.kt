/*
 * Shows the app-update flow as a dialog driven only by the manager's state flow, with each state
 * mapped to one AlertDialog or to nothing. Buttons call back into the manager to download or
 * dismiss, or pass the downloaded file to installApk. The composable keeps no state of its own, so
 * it redraws whenever the manager emits. Every way of closing a dialog, by tapping outside it or
 * pressing its dismiss button, goes through manager.dismiss().
 */
package com.obnelor.partituri.update

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

@Composable
fun UpdateDialog(manager: UpdateManager, context: Context) {
    // collectAsState recomposes on each emission, and binding the value to a val lets each branch
    // read that variant's own fields.
    when (val state = manager.state.collectAsState().value) {
        // Idle draws nothing, so no dialog is shown.
        UpdateState.Idle -> Unit

        is UpdateState.Available -> AlertDialog(
            onDismissRequest = { manager.dismiss() },
            title = { Text("Versiune nouă ${state.info.versionName}") },
            text = { Text("Vrei să descarci actualizarea acum?") },
            confirmButton = {
                TextButton(onClick = { manager.download(state.info) }) {
                    // Downloads the same info whose version name is in the title.
                    Text("Descarcă")
                }
            },
            dismissButton = {
                TextButton(onClick = { manager.dismiss() }) {
                    Text("Mai târziu")
                }
            },
        )

        is UpdateState.Downloading -> AlertDialog(
            onDismissRequest = { manager.dismiss() },
            title = { Text("Se descarcă versiunea ${state.info.versionName}") },
            text = {
                // A negative progress means the total size is unknown
                if (state.progress >= 0f) {
                    // The lambda form makes the bar read progress when it draws, e.g. 0.5f fills
                    // half of it.
                    LinearProgressIndicator(progress = { state.progress })
                } else {
                    // With no known total, the bar animates without showing a fraction.
                    LinearProgressIndicator()
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { manager.dismiss() }) {
                    // Downloading has no confirm action, so cancelling is the only button.
                    Text("Renunță")
                }
            },
        )

        is UpdateState.Ready -> AlertDialog(
            onDismissRequest = { manager.dismiss() },
            title = { Text("Versiunea ${state.info.versionName} este gata") },
            text = { Text("Apasă Instalează pentru a actualiza aplicația.") },
            confirmButton = {
                TextButton(onClick = { installApk(context, state.apk) }) {
                    // Tapping install does not call the manager, so the state stays Ready and the
                    // dialog stays open.
                    Text("Instalează")
                }
            },
            dismissButton = {
                TextButton(onClick = { manager.dismiss() }) {
                    Text("Mai târziu")
                }
            },
        )

        is UpdateState.Failed -> AlertDialog(
            onDismissRequest = { manager.dismiss() },
            title = { Text("Actualizarea a eșuat") },
            text = { Text("Descărcarea nu a reușit. Încearcă din nou.") },
            confirmButton = {
                TextButton(onClick = { manager.download(state.info) }) {
                    // Retrying passes the failed info back to download, the same call the
                    // Available dialog makes.
                    Text("Reîncearcă")
                }
            },
            dismissButton = {
                TextButton(onClick = { manager.dismiss() }) {
                    Text("Închide")
                }
            },
        )
    }
}
