package com.obnelor.partituri.ink

/**
 * Palm rejection: cat timp creionul a fost activ (hover/contact) in ultimele
 * graceMs ori stylusul inca hovereaza (cel mult HOVER_TIMEOUT_MS), atingerile
 * de deget se ignora.
 */
class StylusGuard(private val graceMs: Long = 600L) {
    /**
     * Half of Long.MIN_VALUE avoids subtraction overflow and rejects no touch before any stylus
     * event.
     */
    private var lastEvent = Long.MIN_VALUE / 2
    private var active = false

    fun onStylusEvent(nowMs: Long, hoveringOrDown: Boolean) {
        lastEvent = nowMs
        active = hoveringOrDown
    }

    /**
     * Hover or contact rejects up to 2500 ms after the last event; otherwise only graceMs applies.
     */
    fun shouldRejectTouch(nowMs: Long): Boolean =
        (active && nowMs - lastEvent <= HOVER_TIMEOUT_MS) || (nowMs - lastEvent <= graceMs)

    private companion object {
        /** Timeout de hover. */
        const val HOVER_TIMEOUT_MS = 2500L
    }
}
