/*
 * Room queries over the tracks table return TrackEntity rows or scalar values; the two Flow
 * queries re-emit whenever the table changes, and the rest are one-shot suspend calls. The album
 * and genre library queries keep only rows whose provider is 'local'. Offline state lives in
 * availableOffline plus retainedPath, and both removal updates clear them together.
 */
package xyz.ixberix.teletune.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {

    /**
     * Newest acquisitions come first, and the list is emitted again on each change to tracks.
     */
    @Query("SELECT * FROM tracks ORDER BY acquiredAtEpochMs DESC")
    fun observeAll(): Flow<List<TrackEntity>>

    @Query("SELECT * FROM tracks ORDER BY acquiredAtEpochMs DESC")
    suspend fun getAll(): List<TrackEntity>

    @Query("SELECT * FROM tracks WHERE localId = :trackId LIMIT 1")
    suspend fun getById(trackId: String): TrackEntity?

    @Query("SELECT * FROM tracks WHERE lastPlayedEpochMs IS NOT NULL ORDER BY lastPlayedEpochMs DESC LIMIT :limit")
    suspend fun getRecentTracks(limit: Int = 50): List<TrackEntity>

    /**
     * Unlike getRecentTracks, never-played rows are not filtered out; SQLite sorts NULL lowest, so
     * in DESC order they come after every played track.
     */
    @Query("SELECT * FROM tracks WHERE provider = 'local' ORDER BY lastPlayedEpochMs DESC LIMIT :limit")
    suspend fun getRecentLocalTracks(limit: Int = 20): List<TrackEntity>

    @Query("SELECT * FROM tracks WHERE provider = 'local' AND album = :album ORDER BY title ASC")
    suspend fun getTracksByAlbum(album: String): List<TrackEntity>

    @Query("SELECT * FROM tracks WHERE provider = 'local' AND genre = :genre ORDER BY title ASC")
    suspend fun getTracksByGenre(genre: String): List<TrackEntity>

    @Query("SELECT DISTINCT album FROM tracks WHERE provider = 'local' AND album IS NOT NULL ORDER BY album ASC")
    suspend fun getLocalAlbums(): List<String>

    @Query("SELECT DISTINCT genre FROM tracks WHERE provider = 'local' AND genre IS NOT NULL ORDER BY genre ASC")
    suspend fun getLocalGenres(): List<String>

    /**
     * Counts other rows that share this artwork value, so zero means that no row apart from the
     * excluded one uses it.
     */
    @Query("SELECT COUNT(*) FROM tracks WHERE artworkUrl = :artworkUrl AND localId != :excludeTrackId")
    suspend fun countArtworkReferences(artworkUrl: String, excludeTrackId: String): Int

    @Query("SELECT * FROM tracks WHERE availableOffline = 1 ORDER BY acquiredAtEpochMs DESC")
    fun observeOffline(): Flow<List<TrackEntity>>

    /**
     * An unknown id updates nothing, and the default time is read at each call.
     */
    @Query("UPDATE tracks SET lastPlayedEpochMs = :timestampMs WHERE localId = :trackId")
    suspend fun recordPlayed(trackId: String, timestampMs: Long = System.currentTimeMillis())

    /**
     * Removes non-offline rows unless some playlist_tracks row names their id.
     */
    @Query("DELETE FROM tracks WHERE availableOffline = 0 AND localId NOT IN (SELECT DISTINCT trackId FROM playlist_tracks)")
    suspend fun deleteOfflineNotInPlaylists()

    @Query("UPDATE tracks SET availableOffline = 0, retainedPath = NULL WHERE localId = :trackId")
    suspend fun removeDownload(trackId: String)

    @Query("UPDATE tracks SET availableOffline = 0, retainedPath = NULL")
    suspend fun removeAllDownloads()

    /**
     * A downloaded row is kept by this call; once removeDownload has cleared its flag, the same
     * call deletes it.
     */
    @Query("DELETE FROM tracks WHERE localId = :trackId AND availableOffline = 0")
    suspend fun deleteNonOfflineRecord(trackId: String)

    @Query("DELETE FROM tracks WHERE localFolderId = :folderId")
    suspend fun deleteTracksByFolderId(folderId: String)

    @Query("SELECT * FROM tracks WHERE localFolderId = :folderId ORDER BY relativePath ASC")
    suspend fun getTracksByFolderId(folderId: String): List<TrackEntity>

    @Upsert
    suspend fun upsert(track: TrackEntity)

    @Query("DELETE FROM tracks WHERE localId = :trackId")
    suspend fun delete(trackId: String)
}
