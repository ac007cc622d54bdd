/*
 * Room maps each TrackEntity to one row of the tracks table that TrackDao queries, keyed by
 * localId.
 */
package xyz.ixberix.teletune.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The trailing fields default to null, so callers may omit them; availableOffline is stored as 0
 * or 1, which is what TrackDao's queries compare against.
 */
@Entity(tableName = "tracks")
data class TrackEntity(
    @PrimaryKey val localId: String,
    val provider: String,
    val title: String,
    val artist: String?,
    val durationSeconds: Long?,
    val mimeType: String?,
    val telegramChatId: Long?,
    val telegramMessageId: Long?,
    val retainedPath: String?,
    val availableOffline: Boolean,
    val acquiredAtEpochMs: Long,
    val artworkUrl: String? = null,
    val album: String? = null,
    val fileSizeBytes: Long? = null,
    val lastPlayedEpochMs: Long? = null,
    val localFolderId: String? = null,
    val relativePath: String? = null,
    val genre: String? = null,
    val year: Int? = null,
)
