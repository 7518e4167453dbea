package com.obnelor.partituri.library

import java.io.File

/** One score on the shelf: its row id, title, optional folder and the stored PDF. */
data class Score(
    val id: Long,
    val title: String,
    val folder: String?,
    val file: File,
)
