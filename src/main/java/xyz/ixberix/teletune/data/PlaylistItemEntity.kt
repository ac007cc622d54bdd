package xyz.ixberix.teletune.data

import androidx.room.Entity

/** One track of a playlist; position orders the playlist from 0. */
@Entity(tableName = "playlist_tracks", primaryKeys = ["playlistId", "trackId"])
data class PlaylistItemEntity(
    val playlistId: String,
    val trackId: String,
    val position: Int,
    val addedAtEpochMs: Long,
)
