/*
 * Room access to playlists and their ordered items in playlist_tracks. Playlists are listed newest
 * first, and items and the joined track rows come in position order. A playlist and its items are
 * separate rows, and none of these queries removes one when the other is deleted.
 */
package xyz.ixberix.teletune.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {

    @Query("SELECT * FROM playlists ORDER BY createdAtEpochMs DESC")
    fun observePlaylists(): Flow<List<PlaylistEntity>>

    @Query("SELECT * FROM playlists ORDER BY createdAtEpochMs DESC")
    suspend fun getPlaylists(): List<PlaylistEntity>

    @Upsert
    suspend fun upsertPlaylist(playlist: PlaylistEntity)

    @Query("DELETE FROM playlists WHERE id = :playlistId")
    suspend fun deletePlaylist(playlistId: String)

    @Query("SELECT * FROM playlist_tracks WHERE playlistId = :playlistId ORDER BY position ASC")
    suspend fun getPlaylistItems(playlistId: String): List<PlaylistItemEntity>

    /**
     * The key is playlistId plus trackId. Adding a track already in the playlist replaces its row,
     * position included, rather than adding a second copy.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlaylistItem(item: PlaylistItemEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlaylistItems(items: List<PlaylistItemEntity>)

    @Query("DELETE FROM playlist_tracks WHERE playlistId = :playlistId")
    suspend fun deletePlaylistItems(playlistId: String)

    @Query("DELETE FROM playlist_tracks WHERE playlistId = :playlistId AND trackId = :trackId")
    suspend fun removeTrackFromPlaylist(playlistId: String, trackId: String)

    /**
     * Removes the track from every playlist; the positions of the remaining items are left as they
     * are.
     */
    @Query("DELETE FROM playlist_tracks WHERE trackId = :trackId")
    suspend fun removeTrackFromAllPlaylists(trackId: String)

    /**
     * Inner join on tracks.localId: items whose track row is missing are left out, so the result
     * can be shorter than getPlaylistItems.
     */
    @Query(
        "SELECT tracks.* FROM tracks INNER JOIN playlist_tracks ON tracks.localId = playlist_tracks.trackId " +
            "WHERE playlist_tracks.playlistId = :playlistId ORDER BY playlist_tracks.position ASC"
    )
    suspend fun getPlaylistTrackEntities(playlistId: String): List<TrackEntity>

    @Query(
        "SELECT tracks.* FROM tracks INNER JOIN playlist_tracks ON tracks.localId = playlist_tracks.trackId " +
            "WHERE playlist_tracks.playlistId = :playlistId ORDER BY playlist_tracks.position ASC"
    )
    /**
     * Flow form of the query above, re-emitted when either joined table changes.
     */
    fun observePlaylistTrackEntities(playlistId: String): Flow<List<TrackEntity>>
}
