/*
 * Room queries for the history table. The full list is a Flow, which Room re-emits after every
 * write to the table; the other calls are one-shot suspend calls.
 */
package com.syvozo.yardsaleevaluator.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    /**
     * id DESC breaks ties between equal timestamps, so the later-inserted of two entries saved in
     * the same millisecond lists first.
     */
    @Query("SELECT * FROM history ORDER BY timestamp DESC, id DESC")
    fun getAllOrderedByDate(): Flow<List<HistoryEntity>>

    @Query("SELECT * FROM history WHERE id = :id")
    suspend fun getById(id: Long): HistoryEntity?

    @Insert
    suspend fun insert(entity: HistoryEntity): Long

    @Update
    suspend fun update(entity: HistoryEntity)

    /**
     * Deleting an id that is not in the table changes nothing and does not throw.
     */
    @Query("DELETE FROM history WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM history")
    suspend fun deleteAll()
}
