package com.obnelor.partituri.library

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ScoreDao {
    /** Returns the new row id. */
    @Insert
    suspend fun insert(score: ScoreEntity): Long

    @Query("DELETE FROM scores WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM scores ORDER BY title COLLATE NOCASE")
    fun observeAll(): Flow<List<ScoreEntity>>

    @Query("UPDATE scores SET folder = :folder WHERE id = :id")
    suspend fun setFolder(id: Long, folder: String?)
}
