/*
 * A row of the playlists table; PlaylistDao lists them by createdAtEpochMs, newest first.
 */
package xyz.ixberix.teletune.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey val id: String,
    val name: String,
    val colorHex: String?,
    val createdAtEpochMs: Long,
)
