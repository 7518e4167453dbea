package com.obnelor.partituri.export

/** Even the minimum per-page resolution does not fit the total export pixel budget. */
class ExportTooLargeException : Exception("Partitura este prea lungă pentru export.")
