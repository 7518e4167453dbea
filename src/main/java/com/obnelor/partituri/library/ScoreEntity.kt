package com.obnelor.partituri.library

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A library row; the PDF itself lives in the scores folder as `<id>.pdf`. */
@Entity(tableName = "scores")
data class ScoreEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val folder: String? = null,
)
