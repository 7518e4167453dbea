/*
 * Shows a share control in Compose: one chip toggles a menu of three export options, and each
 * option hands a suspend block to launchTask, which runs it in a coroutine that builds a file and
 * passes it to shareFile. While a task runs, the options are hidden, the main chip shows a busy
 * label, and a progress bar and a cancel chip appear. The status text reports a cancellation, an
 * export that is too large, a memory failure or any other error. All state is held in remember
 * slots, so it survives recomposition but not leaving the composition.
 */
package com.obnelor.partituri.export

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obnelor.partituri.annotations.PageAnnotations
import com.obnelor.partituri.library.Score

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Ascunsă implicit: o singură pastilă „Trimite”. Toate opțiunile de export/partajare ies din ea.
 */
@Composable
fun ShareMenu(
    score: Score,
    annotationsFile: File,
    snapshot: () -> Map<Int, PageAnnotations>,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var progress by remember { mutableFloatStateOf(0f) }
    // The running flag gates both the menu and the main chip's toggle, so this UI cannot start a
    // second task while one is active.
    var running by remember { mutableStateOf(false) }
    // Holds the most recently launched coroutine so that the cancel chip can reach it.
    var job by remember { mutableStateOf<Job?>(null) }

    // Lansează exportul ținut: ferestra de pornire dispare imediat, progresul se vede tot timpul.
    fun launchTask(block: suspend () -> Unit) {
        // Clears the previous result before starting, so an old message or progress value does not
        // linger over the new task.
        open = false
        status = null
        progress = 0f
        running = true
        job = scope.launch {
            try {
                block()
            } catch (c: CancellationException) {
                // The exception is rethrown after the status is set, so the coroutine still ends
                // as cancelled.
                status = "Anulat"; throw c
            } catch (e: ExportTooLargeException) {
                // The exception's message is shown as is; a null message leaves no status text.
                status = e.message
            } catch (_: OutOfMemoryError) {
                status = "Memorie insuficientă pentru export."
            } catch (_: Throwable) {
                status = "Trimiterea a eșuat."
            } finally {
                // This runs on success, failure and cancellation alike, so the progress bar and
                // cancel chip always disappear.
                running = false
            }
        }
    }

    Column(modifier, horizontalAlignment = Alignment.End) {
        // Chip-ul „Trimite” rămâne mereu vizibil.
        Chip(if (running) "Se pregătește…" else "Trimite") { if (!running) open = !open }

        if (open && !running) {
            Chip("Cu adnotări") {
                // The annotations are read on the click, before launching, so the export uses the
                // pages as they were at that moment.
                val pages = snapshot()
                launchTask {
                    val out = annotatedExportFile(context, score)
                    exportPdf(score, pages, true, out) { done, total ->
                        progress = exportFraction(done, total)
                        // The reduced-resolution notice is checked only on the callback call that
                        // reports zero pages done.
                        if (done == 0 && exportResolutionReduced(total)) {
                            status = "Rezoluție redusă pentru o partitură lungă"
                        }
                    }
                    shareFile(context, out, "application/pdf", "Trimite partitura")
                }
            }

            Chip("Original curat") {
                launchTask {
                    val out = prepareOriginalCopy(context, score)
                    shareFile(context, out, "application/pdf", "Trimite partitura")
                }
            }

            Chip("Backup adnotări") {
                snapshot()
                launchTask {
                    val b = prepareBackupCopy(context, score, annotationsFile)
                    // A null result means nothing is shared, and only the message is shown.
                    if (b == null) status = "Nu există adnotări."
                    else shareFile(context, b, "application/json", "Backup adnotări")
                }
            }
        }

        if (running) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.padding(top = 6.dp),
            )
            // Cancelling sends the task into the cancellation branch above, which sets the
            // cancelled status.
            Chip("Anulează") { job?.cancel() }
        }

        // The status stays on screen after the task ends, until the next launchTask clears it.
        status?.let {
            Text(it, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

@Composable
private fun Chip(text: String, onClick: () -> Unit) {
    // remember keeps one lambda instance across recompositions, and setting canFocus to false
    // stops the chips from taking focus.
    val unfocusable = remember { { p: FocusProperties -> p.canFocus = false } }
    // The first top padding sits outside the clip, as a gap between chips. The inner padding comes
    // after clickable, so it lies inside the rounded background and counts as touch area.
    Text(
        text,
        color = Color.White,
        fontSize = 14.sp,
        modifier = Modifier
            .padding(top = 4.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xE61B1A19))
            .focusProperties(unfocusable)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}
