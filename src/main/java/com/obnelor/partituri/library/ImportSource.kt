package com.obnelor.partituri.library

import java.io.InputStream

/** A file to import: its display name and how to open its bytes. */
class ImportSource(val fileName: String, val open: () -> InputStream)
