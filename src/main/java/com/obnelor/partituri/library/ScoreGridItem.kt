/*
 * Draws each score in a lazy grid as a card with a dropdown menu, coordinated through three shared
 * MutableStates. A long press stores the score in menuFor, and the menu expands only on the card
 * whose id matches it. Choosing delete writes the score id into deleteId, while choosing move
 * writes the score into moveFor. Both choices then clear menuFor so the menu closes. Nothing here
 * acts on deleteId or moveFor beyond setting them.
 */
package com.obnelor.partituri.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.obnelor.partituri.R

// Grid cell for one score: the card plus its long-press menu.
private class ScoreGridItem(
    private val items: List<Score>,
    private val thumbs: ThumbnailLoader,
    private val onOpen: (Score) -> Unit,
    private val menuFor: MutableState<Score?>,
    private val deleteId: MutableState<Long?>,
    private val moveFor: MutableState<Score?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val score = items[index]
        // Keyed on both onOpen and score, so a new callback or a different score at this index
        // yields a fresh click lambda.
        val open = remember(onOpen, score) { openScore(onOpen, score) }
        // Keyed on score only, so the lambda keeps the menuFor it captured until the score at this
        // index changes.
        val longPress = remember(score) { openMenu(score, menuFor) }
        // The menu is shown only on the card it was opened for.
        val menuOpen = currentMenuScore(menuFor)?.id == score.id
        // Unkeyed, so the dismiss lambda is built once per item composition and reused afterwards.
        val dismiss = remember { closeMenu(menuFor) }
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart,
        ) {
            ScoreCard(score, thumbs, open, longPress)
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = dismiss,
            ) { scoreMenuContent(score, deleteId, moveFor, menuFor) }
        }
    }

}

private val openScore: (
    (Score) -> Unit,
    Score,
) -> () -> Unit = { onOpen: (Score) -> Unit, score: Score -> { onOpen(score) } }

private val openMenu: (
    Score,
    MutableState<Score?>,
) -> () -> Unit = { score: Score, menuFor: MutableState<Score?> -> { menuFor.value = score } }

private val currentMenuScore: (MutableState<Score?>) -> Score? =
    { menuFor: MutableState<Score?> -> menuFor.value }

private val closeMenu: (MutableState<Score?>) -> () -> Unit =
    { menuFor: MutableState<Score?> -> { menuFor.value = null } }

@Composable
private fun ColumnScope.scoreMenuContent(
    score: Score,
    deleteId: MutableState<Long?>,
    moveFor: MutableState<Score?>,
    menuFor: MutableState<Score?>,
) {
    // These click lambdas are rebuilt on every recomposition of the menu, unlike the remembered
    // ones in invoke.
    DropdownMenuItem(
        text = itemText(stringResource(R.string.library_delete)),
        onClick = deleteScore(deleteId, score, menuFor),
    )
    DropdownMenuItem(
        text = itemText(stringResource(R.string.library_move)),
        onClick = moveScore(moveFor, score, menuFor),
    )
}

/**
 * Records the pending delete before closing the menu. For example, choosing delete on a score with
 * id 7 leaves deleteId at 7 and menuFor at null.
 */
private val deleteScore: (
    MutableState<Long?>,
    Score,
    MutableState<Score?>,
) -> () -> Unit = {
        deleteId: MutableState<Long?>,
        score: Score,
        menuFor: MutableState<Score?>,
        -> { deleteId.value = score.id; menuFor.value = null }
    }
/**
 * Same pattern as deleteScore, but it stores the whole Score rather than its id.
 */
private val moveScore: (
    MutableState<Score?>,
    Score,
    MutableState<Score?>,
) -> () -> Unit = {
        moveFor: MutableState<Score?>,
        score: Score,
        menuFor: MutableState<Score?>,
        -> { moveFor.value = score; menuFor.value = null }
    }
private val itemText: (String) -> @Composable () -> Unit =
    { text: String -> { Text(text) } }
