/*
 * Shows the user's scores as a searchable grid of cover cards, with folder chips, PDF import
 * through the system document picker, and a long-press menu to move or delete a score. The text in
 * the search field is handed to `repo.search`, and its collected list is narrowed by the chosen
 * folder before it fills the grid. Each card loads its own cover through `ThumbnailLoader`. The
 * state fields `menuFor`, `moveFor` and `pendingDelete` decide which menu or dialog is showing,
 * and both dialogs are composed after the `Scaffold`. The screen never edits the list itself, so
 * an import, move or delete only shows up here when the search flow emits again.
 */
package com.obnelor.partituri.library

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items as lazyItems
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The library — the app's front door. A search field, an optional folder filter and a grid of
 * cover cards. Tapping a card opens its piece in the viewer; the FAB imports a PDF.
 */
@Composable
fun LibraryScreen(
    repo: LibraryRepository,
    thumbs: ThumbnailLoader,
    onOpen: (Score) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Coroutines started in this scope are cancelled when the screen leaves the composition, and
    // that includes an import, move or delete that is still running.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // `query` and `folderFilter` use plain `remember`, so a configuration change resets both to
    // their starting values.
    var query by remember { mutableStateOf("") }
    var folderFilter by remember { mutableStateOf<String?>(null) }

    // Keying on `query` builds a new flow on every keystroke, and `collectAsState` then switches
    // to it. Until the first value arrives the list is empty, so on first composition the
    // empty-shelf message can show for a moment.
    val scores by remember(query) { repo.search(query) }.collectAsState(initial = emptyList())
    // Chips come from the current search results, not from every score, so a folder gets a chip
    // only while some matching score is in it. For example, folders `[null, "Concerte", "Arii",
    // "Concerte"]` give `["Arii", "Concerte"]`. `sorted()` compares by character code, so
    // upper-case names come before lower-case ones.
    val folders = scores.mapNotNull { it.folder }.distinct().sorted()
    // A null filter shows every result. If the chosen folder no longer appears in the results,
    // `visible` is empty and the "not found" message appears, while the chip row stays so the
    // filter can still be cleared.
    val visible = folderFilter?.let { f -> scores.filter { it.folder == f } } ?: scores

    // A card's menu is open when `menuFor` equals that card's score, and since this holds one
    // value, only one menu can be open at a time.
    var menuFor by remember { mutableStateOf<Score?>(null) }
    var moveFor by remember { mutableStateOf<Score?>(null) }
    // Only the id is kept, as a Long, so it can be saved and the delete prompt survives a
    // configuration change. menuFor and moveFor use plain remember, so an open menu or move prompt
    // is dropped on recreation.
    var pendingDelete by rememberSaveable { mutableStateOf<Long?>(null) }

    // `OpenDocument` returns null when the user cancels the picker, and in that case nothing
    // happens.
    val pickPdf = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            scope.launch {
                // `getOrNull` turns any failed `Result` into null, so every kind of import failure
                // ends in the same snackbar.
                val created = repo.import(it).getOrNull()
                // `showSnackbar` suspends until the message is dismissed or times out. It runs
                // inside this launched coroutine, so it doesn't block the UI.
                if (created == null) snackbar.showSnackbar("Nu s-a putut importa PDF-ul.")
                else {
                    // The filter is cleared before the new score opens, so a folder the new score
                    // isn't in can't hide it when the user comes back.
                    folderFilter = null
                    onOpen(created)
                }
            }
        }
    }

    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { pickPdf.launch(arrayOf("application/pdf")) },
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ) {
                Text("Importă PDF")
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 168.dp),
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The header spans every column. Columns come from the 168dp minimum: on an 800dp-wide
            // grid, 752dp remains after padding, and (752 + 20) / (168 + 20) gives 4 columns. The
            // 96dp bottom padding lets the last row scroll clear of the floating button.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(
                        "Biblioteca mea",
                        style = MaterialTheme.typography.displaySmall.copy(fontFamily = FontFamily.Serif),
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    // Each edit replaces `query`, which restarts the search keyed on it.
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Caută după titlu sau folder…") },
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                    )
                    // The chip row appears when the results contain at least one folder, and
                    // while a filter is set, so "Toate" can always clear it.
                    if (folders.isNotEmpty() || folderFilter != null) {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            item {
                                // "Toate" counts as selected exactly when no folder filter is set.
                                FilterChip(
                                    selected = folderFilter == null,
                                    onClick = { folderFilter = null },
                                    label = { Text("Toate") },
                                )
                            }
                            // `lazyItems` is the `LazyRow` version of `items`, imported under an
                            // alias because the grid's `items` uses the same name.
                            lazyItems(folders) { f ->
                                FilterChip(
                                    selected = folderFilter == f,
                                    onClick = { folderFilter = f },
                                    label = { Text(f) },
                                )
                            }
                        }
                    }
                }
            }

            // The empty state is a full-width grid item, so the header stays above it and the
            // search field keeps focus in the same list.
            if (visible.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 72.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // "Raftul tău este gol" appears only when there are no results and the
                        // query is blank. A non-blank query, or a folder filter that hides every
                        // result, gives "Nicio partitură găsită".
                        Text(
                            if (scores.isEmpty() && query.isBlank()) "Raftul tău este gol" else "Nicio partitură găsită",
                            style = MaterialTheme.typography.headlineSmall.copy(fontFamily = FontFamily.Serif),
                            color = MaterialTheme.colorScheme.onBackground,
                        )
                        Text(
                            if (scores.isEmpty() && query.isBlank())
                                "Apasă „Importă PDF” sau deschide un PDF cu Partituri din altă aplicație."
                            else "Încearcă alt titlu sau alt folder.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            // Keying by `id` keeps each card's state, including its loaded cover, attached to the
            // same score when the list changes. Lazy layouts throw on duplicate keys, so the ids
            // in `visible` must be unique.
            items(visible, key = { it.id }) { score ->
                // Long-press a card to open its actions menu
                Box {
                    ScoreCard(
                        score = score,
                        thumbs = thumbs,
                        onClick = { onOpen(score) },
                        onLongClick = { menuFor = score },
                    )
                    // Placing the menu in the same `Box` as the card anchors it to that card.
                    DropdownMenu(expanded = menuFor == score, onDismissRequest = { menuFor = null }) {
                        DropdownMenuItem(
                            text = { Text("Mută în folder") },
                            onClick = { menuFor = null; moveFor = score },
                        )
                        // Delete only records the id, and the confirmation dialog below carries
                        // out the deletion.
                        DropdownMenuItem(
                            text = { Text("Șterge") },
                            onClick = { menuFor = null; pendingDelete = score.id },
                        )
                    }
                }
            }
        }
    }

    // Delete confirmation
    pendingDelete?.let { id ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Ștergi partitura?") },
            text = {
                Text("Partitura va fi eliminată de pe raft (fișierul PDF de pe dispozitiv rămâne neschimbat).")
            },
            confirmButton = {
                TextButton(onClick = { pendingDelete = null; scope.launch { repo.delete(id) } }) {
                    // `pendingDelete` is cleared before the coroutine runs, and the delete uses
                    // the `id` captured by `let`, so closing the dialog doesn't affect which score
                    // is removed.
                    Text("Șterge")
                }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Anulează") } },
        )
    }
    // Move-to-folder prompt
    moveFor?.let { target ->
        var folderText by remember(target.id) { mutableStateOf(target.folder ?: "") }
        // `folderText` is keyed on the target's id, so each score's prompt starts from that
        // score's current folder, or from an empty field if it has none. Save passes the text
        // exactly as typed to `repo.move`.
        AlertDialog(
            onDismissRequest = { moveFor = null },
            title = { Text("Mută în folder") },
            text = {
                OutlinedTextField(
                    value = folderText,
                    onValueChange = { folderText = it },
                    label = { Text("Folder (ex: Concerte)") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { repo.move(target.id, folderText) }
                    moveFor = null
                }) { Text("Salvează") }
            },
            dismissButton = { TextButton(onClick = { moveFor = null }) { Text("Anulează") } },
        )
    }
}

/** One cover card: thumbnail + title (+ optional folder). */
@Composable
internal fun ScoreCard(
    score: Score,
    thumbs: ThumbnailLoader,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Keyed on `score.id`, the cover reloads only when the id changes, not when the title or
    // folder changes. A null result keeps the blank placeholder. The load is cancelled if the card
    // leaves the composition, and it starts again when the card comes back.
    val cover by produceState<ImageBitmap?>(initialValue = null, score.id) {
        value = thumbs.load(score)?.asImageBitmap()
    }

    // The click handlers cover the whole column, so tapping or long-pressing the title works the
    // same as the cover.
    Column(
        modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Width divided by height is 0.72, so a 168dp-wide card is about 233dp tall.
        Card(
            modifier = Modifier.fillMaxWidth().aspectRatio(0.72f),
            shape = RoundedCornerShape(6.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
        ) {
            // `cover` is a delegated property, so it is copied to a local value to allow the smart
            // cast to non-null.
            val bmp = cover
            if (bmp != null) {
                // `Crop` with `TopCenter` fills the card and keeps the top of the page visible
                // when the bitmap's proportions differ from the card's.
                Image(
                    bitmap = bmp,
                    contentDescription = score.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    alignment = Alignment.TopCenter,
                )
            } else {
                Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface))
            }
        }
        Column(modifier = Modifier.padding(horizontal = 2.dp), verticalArrangement = Arrangement.Top) {
            Text(
                score.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall.copy(
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Serif,
                ),
                color = MaterialTheme.colorScheme.onBackground,
            )
            // The folder line is drawn only when the score has a folder.
            score.folder?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
            }
        }
    }
}
