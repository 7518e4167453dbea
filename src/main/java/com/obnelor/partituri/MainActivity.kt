/*
 * Shows either the score library or the reader for one score, and switches between them through a
 * single Compose state that the activity keeps across recreation in its saved bundle. Incoming
 * view and share intents are handed to the app-wide importer. While the activity is started, it
 * collects the importer's events: it opens each imported score, or shows a toast for failures and
 * duplicates.
 */
package com.obnelor.partituri

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.obnelor.partituri.library.ImportEvent
import com.obnelor.partituri.library.LibraryScreen
import com.obnelor.partituri.library.Score
import com.obnelor.partituri.reader.ReaderScreen
import com.obnelor.partituri.ui.theme.PartituriTheme
import com.obnelor.partituri.update.UpdateDialog
import kotlinx.coroutines.launch
import java.io.File

class MainActivity : ComponentActivity() {
    /**
     * Null means the library is shown; any assignment triggers recomposition and switches screens.
     */
    private var openScore by mutableStateOf<Score?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as PartituriApp
        // A score is rebuilt only when a file path was saved; a missing title becomes an empty
        // string and the folder may stay null.
        savedInstanceState?.let {
            val file = it.getString("score_file")
            if (file != null) {
                openScore = Score(
                    it.getLong("score_id"),
                    it.getString("score_title") ?: "",
                    it.getString("score_folder"),
                    File(file),
                )
            }
        }

        setContent {
            PartituriTheme(darkTheme = false) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    openScore.let { score ->
                        if (score == null) {
                            // Opening a score from the library goes through showScore, the same
                            // path used by import events.
                            LibraryScreen(app.repo, app.thumbs, onOpen = ::showScore)
                        } else {
                            // Going back clears the state, which returns to the library without
                            // recreating the activity.
                            ReaderScreen(score, onBack = { openScore = null })
                        }
                    }
                    // The update dialog is composed after whichever screen is active, so it
                    // appears in both modes.
                    UpdateDialog(app.updates, this@MainActivity)
                }
            }
        }

        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED; it is cancelled on stop
            // and started again on the next start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                app.importer.events.collect { event ->
                    when (event) {
                        is ImportEvent.Imported -> showScore(event.score)
                        is ImportEvent.Failed ->
                            Toast.makeText(this@MainActivity, event.message, Toast.LENGTH_LONG).show()
                        ImportEvent.Duplicate ->
                            Toast.makeText(this@MainActivity, "Partitura este deja în curs de import", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // Only a fresh creation reads the launch intent, so recreating the activity does not
        // submit the same URI again.
        if (savedInstanceState == null) handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent keeps getIntent current for later reads.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        // VIEW takes the data URI and SEND takes EXTRA_STREAM, using the typed getter from API 33
        // on; any other action, or a null URI, returns without importing.
        val uri = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else
                    intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            else -> null
        } ?: return
        (application as PartituriApp).importer.submit(uri)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is written when no score is open, so restoring lands in the library; these keys
        // must match the ones read in onCreate.
        openScore?.let { score ->
            outState.putLong("score_id", score.id)
            outState.putString("score_title", score.title)
            outState.putString("score_folder", score.folder)
            outState.putString("score_file", score.file.path)
        }
    }

    private fun showScore(score: Score) {
        openScore = score
    }
}
