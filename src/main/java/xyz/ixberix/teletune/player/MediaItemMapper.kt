package xyz.ixberix.teletune.player

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import java.io.File
import xyz.ixberix.teletune.domain.Track

fun Track.toMediaItem(): MediaItem = MediaItemMapper.toMediaItem(this)

fun MediaItem.toDomainTrack(): Track = MediaItemMapper.toDomainTrack(this)

object MediaItemMapper {
    private const val KEY_LOCAL_ID = "key_local_id"
    private const val KEY_PROVIDER = "key_provider"
    private const val KEY_DURATION_SECONDS = "key_duration_seconds"
    private const val KEY_FILE_SIZE_BYTES = "key_file_size_bytes"
    private const val KEY_TELEGRAM_FILE_ID = "key_telegram_file_id"
    private const val KEY_TELEGRAM_CHAT_ID = "key_telegram_chat_id"
    private const val KEY_TELEGRAM_MESSAGE_ID = "key_telegram_message_id"
    private const val KEY_MIME_TYPE = "key_mime_type"
    private const val KEY_RETAINED_PATH = "key_retained_path"
    private const val KEY_AVAILABLE_OFFLINE = "key_available_offline"
    private const val KEY_LAST_PLAYED_MS = "key_last_played_ms"
    private const val KEY_LOCAL_FOLDER_ID = "key_local_folder_id"
    private const val KEY_RELATIVE_PATH = "key_relative_path"
    private const val KEY_GENRE = "key_genre"
    private const val KEY_YEAR = "key_year"

    fun toMediaItem(track: Track): MediaItem {
        val uri = runCatching {
            when {
                track.retainedPath?.startsWith("content://") == true -> Uri.parse(track.retainedPath)
                track.retainedPath != null -> Uri.fromFile(File(track.retainedPath))
                else -> Uri.parse("teletune://cloud/${track.localId}")
            }
        }.getOrNull()

        val extras = Bundle().apply {
            putString(KEY_LOCAL_ID, track.localId)
            putString(KEY_PROVIDER, track.provider)
            // Numeric fields are written only when non-null, because a Bundle primitive cannot
            // hold null. The reader checks containsKey to tell a missing value apart from 0.
            track.durationSeconds?.let { putLong(KEY_DURATION_SECONDS, it) }
            track.fileSizeBytes?.let { putLong(KEY_FILE_SIZE_BYTES, it) }
            track.telegramFileId?.let { putInt(KEY_TELEGRAM_FILE_ID, it) }
            track.telegramChatId?.let { putLong(KEY_TELEGRAM_CHAT_ID, it) }
            track.telegramMessageId?.let { putLong(KEY_TELEGRAM_MESSAGE_ID, it) }
            track.mimeType?.let { putString(KEY_MIME_TYPE, it) }
            track.retainedPath?.let { putString(KEY_RETAINED_PATH, it) }
            // Written on every item, unlike the nullable fields, so reading it back needs no
            // containsKey check.
            putBoolean(KEY_AVAILABLE_OFFLINE, track.availableOffline)
            track.lastPlayedEpochMs?.let { putLong(KEY_LAST_PLAYED_MS, it) }
            track.localFolderId?.let { putString(KEY_LOCAL_FOLDER_ID, it) }
            track.relativePath?.let { putString(KEY_RELATIVE_PATH, it) }
            track.genre?.let { putString(KEY_GENRE, it) }
            track.year?.let { putInt(KEY_YEAR, it) }
        }

        val metadataBuilder = MediaMetadata.Builder()
            .setTitle(track.title)
            .setArtist(track.artist ?: "Artista sconosciuto")
            .setAlbumTitle(track.album ?: "Telegram Music")
            .setIsPlayable(true)
            .setIsBrowsable(false)
            .setExtras(extras)

        // Artwork is set only when the URL parses; otherwise the item simply has no artwork URI.
        track.artworkUrl?.let { url ->
            val artworkUri = runCatching { Uri.parse(url) }.getOrNull()
            if (artworkUri != null) {
                metadataBuilder.setArtworkUri(artworkUri)
            }
        }

        val mediaItemBuilder = MediaItem.Builder()
            .setMediaId(track.localId)
            .setMediaMetadata(metadataBuilder.build())

        if (uri != null) {
            mediaItemBuilder.setUri(uri)
        }

        return mediaItemBuilder.build()
    }

    // Also accepts items not built by toMediaItem. With null extras you get the mediaId as
    // localId, provider "telegram", availableOffline false, and null for every extras-only field.
    fun toDomainTrack(mediaItem: MediaItem): Track {
        val metadata = mediaItem.mediaMetadata
        val extras = metadata.extras

        // The containsKey guards matter because getLong and getInt return 0 for absent keys.
        // Without them a missing year would read back as 0 rather than null.
        return Track(
            localId = extras?.getString(KEY_LOCAL_ID) ?: mediaItem.mediaId,
            provider = extras?.getString(KEY_PROVIDER) ?: "telegram",
            title = metadata.title?.toString() ?: "Sconosciuto",
            artist = metadata.artist?.toString(),
            album = metadata.albumTitle?.toString(),
            artworkUrl = metadata.artworkUri?.toString(),
            durationSeconds = extras?.takeIf { it.containsKey(KEY_DURATION_SECONDS) }
                ?.getLong(KEY_DURATION_SECONDS),
            mimeType = extras?.getString(KEY_MIME_TYPE),
            telegramFileId = extras?.takeIf { it.containsKey(KEY_TELEGRAM_FILE_ID) }
                ?.getInt(KEY_TELEGRAM_FILE_ID),
            telegramChatId = extras?.takeIf { it.containsKey(KEY_TELEGRAM_CHAT_ID) }
                ?.getLong(KEY_TELEGRAM_CHAT_ID),
            telegramMessageId = extras?.takeIf { it.containsKey(KEY_TELEGRAM_MESSAGE_ID) }
                ?.getLong(KEY_TELEGRAM_MESSAGE_ID),
            fileSizeBytes = extras?.takeIf { it.containsKey(KEY_FILE_SIZE_BYTES) }
                ?.getLong(KEY_FILE_SIZE_BYTES),
            retainedPath = extras?.getString(KEY_RETAINED_PATH),
            availableOffline = extras?.getBoolean(KEY_AVAILABLE_OFFLINE, false) ?: false,
            lastPlayedEpochMs = extras?.takeIf { it.containsKey(KEY_LAST_PLAYED_MS) }
                ?.getLong(KEY_LAST_PLAYED_MS),
            localFolderId = extras?.getString(KEY_LOCAL_FOLDER_ID),
            relativePath = extras?.getString(KEY_RELATIVE_PATH),
            genre = extras?.getString(KEY_GENRE),
            year = extras?.takeIf { it.containsKey(KEY_YEAR) }
                ?.getInt(KEY_YEAR),
        )
    }
}
