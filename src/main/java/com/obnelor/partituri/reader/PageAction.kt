package com.obnelor.partituri.reader

/** What a page turner asks the reader to do. */
internal enum class PageAction { NEXT, PREVIOUS }
