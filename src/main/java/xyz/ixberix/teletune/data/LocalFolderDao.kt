/*
 * Room access to the local_folders table. It can observe or read folders oldest first, look one
 * up, insert or replace, delete, and update a folder's permission flag or scan statistics in
 * place.
 */
package xyz.ixberix.teletune.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalFolderDao {

    /**
     * Oldest added first. observeAll re-emits whenever the table changes; getAll reads once.
     */
    @Query("SELECT * FROM local_folders ORDER BY addedAtEpochMs ASC")
    fun observeAll(): Flow<List<LocalFolderEntity>>

    @Query("SELECT * FROM local_folders ORDER BY addedAtEpochMs ASC")
    suspend fun getAll(): List<LocalFolderEntity>

    /**
     * Null when no folder has this id.
     */
    @Query("SELECT * FROM local_folders WHERE id = :folderId LIMIT 1")
    suspend fun getById(folderId: String): LocalFolderEntity?

    @Upsert
    suspend fun upsert(folder: LocalFolderEntity)

    @Query("DELETE FROM local_folders WHERE id = :folderId")
    suspend fun delete(folderId: String)

    @Query("UPDATE local_folders SET isPermissionValid = :isValid WHERE id = :folderId")
    suspend fun updatePermissionStatus(folderId: String, isValid: Boolean)

    /**
     * Only the track count and scan time change; the other columns keep their values.
     */
    @Query("UPDATE local_folders SET trackCount = :trackCount, lastScannedEpochMs = :scannedAtEpochMs WHERE id = :folderId")
    suspend fun updateScanStats(folderId: String, trackCount: Int, scannedAtEpochMs: Long)
}
