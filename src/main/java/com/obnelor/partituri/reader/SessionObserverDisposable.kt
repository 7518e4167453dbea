/*
 * On dispose, detaches the lifecycle observer from its owner and then flushes the annotation
 * session; either step is skipped when its value is null.
 */
package com.obnelor.partituri.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.obnelor.partituri.ink.AnnotationSession

private class SessionObserverDisposable(
    private val owner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
    private val session: AnnotationSession?,
) : DisposableEffectResult {
    override fun dispose() {
        owner?.lifecycle?.removeObserver(observer)
        session?.flush()
    }
}
