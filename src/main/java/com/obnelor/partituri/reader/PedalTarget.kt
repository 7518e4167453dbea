/*
 * Holds a settable page-action callback, which is null until assigned.
 */
package com.obnelor.partituri.reader

/**
 * Hand-off between the key dispatcher and the live reader.
 */
internal class PedalTarget {
    var go: ((PageAction) -> Unit)? = null
}
