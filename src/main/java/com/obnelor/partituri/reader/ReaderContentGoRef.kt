/*
 * Binds pager, page count, coroutine scope and per-screen state into a function object, so each
 * PageAction invoked on it is passed with them to readerContentGo.
 */
package com.obnelor.partituri.reader

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

private class ReaderContentGoRef(
    private val pager: PagerState,
    private val count: Int,
    private val scope: CoroutineScope,
    private val perScreenState: MutableIntState,
) : (PageAction) -> Unit {
    override operator fun invoke(action: PageAction) =
        readerContentGo(pager, count, scope, perScreenState, action)
}
