/*
 * Sets the pedal target's go handler to null when the effect is disposed.
 */
package com.obnelor.partituri.reader

import androidx.compose.runtime.DisposableEffectResult

private class PedalGoDisposable(
    private val pedal: PedalTarget,
) : DisposableEffectResult {
    override fun dispose() { pedal.go = null }
}
