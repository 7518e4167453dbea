package com.obnelor.partituri.reader

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Turns one screen with an animation, to the spread that holds the target page. [perScreenState]
 * holds the pages per screen; targetPage works on page indices, and dividing its result by the
 * step maps it back to a spread index.
 */
internal fun readerContentGo(
    pager: PagerState,
    count: Int,
    scope: CoroutineScope,
    perScreenState: MutableIntState,
    action: PageAction,
) {
    val step = perScreenState.intValue
    val target = targetPage(pager.currentPage * step, action, count, step) / step
    scope.launch { pager.animateScrollToPage(target) }
}
