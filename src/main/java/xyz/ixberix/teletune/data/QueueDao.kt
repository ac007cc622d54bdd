/*
 * Room access to the persisted play queue: a position-ordered live stream of entries, plus insert,
 * delete of one entry by id, and full clear.
 */
package xyz.ixberix.teletune.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QueueDao {
    @Query("SELECT * FROM queue_entries ORDER BY position ASC")
    fun observe(): Flow<List<QueueEntryEntity>>

    /**
     * REPLACE overwrites any existing row with the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: QueueEntryEntity)

    @Query("DELETE FROM queue_entries WHERE id = :id")
    suspend fun remove(id: Long)

    @Query("DELETE FROM queue_entries")
    suspend fun clear()
}
