/*
 * Room access to the downloads table: a flow of all rows, insert-or-replace keyed by trackId,
 * in-place progress updates and deletes.
 */
package xyz.ixberix.teletune.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {

    @Query("SELECT * FROM downloads")
    fun observeAll(): Flow<List<DownloadEntity>>

    @Upsert
    suspend fun upsert(download: DownloadEntity)

    /**
     * Changes an existing row only; with no row for trackId nothing is written, and omitting error
     * sets it back to null.
     */
    @Query("UPDATE downloads SET status = :status, progress = :progress, error = :error WHERE trackId = :trackId")
    suspend fun updateProgress(trackId: String, status: String, progress: Int, error: String? = null)

    @Query("DELETE FROM downloads WHERE trackId = :trackId")
    suspend fun delete(trackId: String)

    @Query("DELETE FROM downloads")
    suspend fun clearAll()
}
