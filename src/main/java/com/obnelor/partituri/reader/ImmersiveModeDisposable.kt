/*
 * Shows the system bars again when the owning effect is disposed; with a null controller disposal
 * does nothing.
 */
package com.obnelor.partituri.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class ImmersiveModeDisposable(
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
