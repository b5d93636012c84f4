package com.syvozo.yardsaleevaluator.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One evaluated item as saved in history; timestamp is when it was evaluated, in epoch millis.
 */
@Entity(tableName = "history")
data class HistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val itemName: String,
    val lowestPrice: Double?,
    val highestPrice: Double?,
    val averagePrice: Double?,
    val watcherCount: Int,
    val itemCount: Int,
    val thumbnailPath: String?,
    val matchScore: Int?,
    val timestamp: Long = System.currentTimeMillis()
)
