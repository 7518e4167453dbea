/*
 * Draws one folder filter chip per list index, selected when the shared folder state equals that
 * item's name. Clicking a chip writes its name into the same state, so every chip reading it
 * recomposes with the new selection.
 */
package com.obnelor.partituri.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@OptIn(ExperimentalMaterial3Api::class)
private class FilterChipItem(
    private val items: List<String>,
    private val folder: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val name = items[index]
        val selected = currentFolder(folder) == name
        // remember keyed on name keeps the click lambda stable across recompositions until this
        // index shows a different name.
        FilterChip(
            selected = selected,
            onClick = remember(name) { folderSelect(name, folder) },
            label = folderLabel(name),
        )
    }

}

internal val currentFolder: (MutableState<String>) -> String =
    { folder: MutableState<String> -> folder.value }

private val folderSelect: (String, MutableState<String>) -> () -> Unit =
    { name: String, folder: MutableState<String> -> { folder.value = name } }

@Composable
private fun folderLabel(name: String): @Composable () -> Unit =
    { Text(name) }
