/*
 * Keeps a history of analysis results as rows through the DAO from AppDatabase. Each result's
 * optional image bytes are stored as a JPEG file in an app-private thumbnails folder, and the row
 * records that file's absolute path. Saving writes the file first so its path can go into the
 * inserted entity. Deleting reads the row first to find its file, then removes the row. File work
 * runs on the IO dispatcher.
 */
package com.syvozo.yardsaleevaluator.data.repository

import android.content.Context
import com.syvozo.yardsaleevaluator.data.local.AppDatabase
import com.syvozo.yardsaleevaluator.data.local.HistoryDao
import com.syvozo.yardsaleevaluator.data.local.HistoryEntity
import com.syvozo.yardsaleevaluator.data.model.AnalysisResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class HistoryRepository(context: Context) {

    private val dao: HistoryDao = AppDatabase.getInstance(context).historyDao()

    /**
     * The folder is created at construction, so saveThumbnail can write into it without checking
     * first.
     */
    private val thumbnailDir = File(context.filesDir, "thumbnails").also { it.mkdirs() }

    fun getAllHistory(): Flow<List<HistoryEntity>> = dao.getAllOrderedByDate()

    suspend fun getById(id: Long): HistoryEntity? = dao.getById(id)

    suspend fun saveResult(result: AnalysisResult, imageData: ByteArray?) {
        // When imageData is null, the row is stored with a null thumbnailPath.
        val thumbnailPath = imageData?.let { saveThumbnail(it) }
        dao.insert(
            HistoryEntity(
                itemName = result.itemName,
                lowestPrice = result.lowestPrice,
                highestPrice = result.highestPrice,
                averagePrice = result.averagePrice,
                watcherCount = result.watcherCount,
                itemCount = result.itemCount,
                thumbnailPath = thumbnailPath,
                matchScore = result.matchScore,
            )
        )
    }

    suspend fun update(entity: HistoryEntity) {
        dao.update(entity)
    }

    /** Load a thumbnail file from disk as a byte array, or null if it can't be read. */
    suspend fun loadThumbnail(path: String): ByteArray? = withContext(Dispatchers.IO) {
        try { File(path).readBytes() } catch (_: Exception) { null }
    }

    suspend fun delete(id: Long) {
        val entity = dao.getById(id)
        // The row is read before dao.delete because its path is lost once the row is gone. A
        // missing row or a null path skips the file step.
        entity?.thumbnailPath?.let { withContext(Dispatchers.IO) { File(it).delete() } }
        dao.delete(id)
    }

    suspend fun deleteAll() {
        withContext(Dispatchers.IO) {
            // Every file in the folder is removed, whether or not a row points to it. If listFiles
            // returns null, no files are deleted.
            thumbnailDir.listFiles()?.forEach { it.delete() }
        }
        dao.deleteAll()
    }

    private suspend fun saveThumbnail(imageData: ByteArray): String = withContext(Dispatchers.IO) {
        // The file name is the current time in milliseconds.
        val file = File(thumbnailDir, "${System.currentTimeMillis()}.jpg")
        file.writeBytes(imageData)
        file.absolutePath
    }
}
