/*
 * Room database holding the history table, reached through a double-checked singleton so every
 * caller shares one instance. It is built from the application context, so no activity is
 * retained. It is version 1 and has no migrations.
 */
package com.syvozo.yardsaleevaluator.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [HistoryEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun historyDao(): HistoryDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The first null check skips the lock once built; the second, inside the lock, stops two
         * threads that both saw null from building twice.
         */
        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext, AppDatabase::class.java, "yard_sale_evaluator.db"
            ).build().also { instance = it }
        }
    }
}
