package xyz.ixberix.teletune.data

import android.content.Context
import java.io.File
import xyz.ixberix.teletune.domain.Track

/** App-private root directory under which retained audio is stored. */
fun offlineStoreRoot(context: Context): File = File(context.filesDir, "audio")

/** Merges an incoming row over the existing one without blanking out fields it already knows. */
fun mergeTrackEntity(existing: TrackEntity?, incoming: TrackEntity, isPrivate: (String) -> Boolean): TrackEntity {
        // A retained path is only kept if it's a SAF content:// URI or an app-private path.
        // Anything else is dropped and the track is treated as non-offline.
        fun String?.safePath(): String? =
            this?.takeIf { it.isNotBlank() && (it.startsWith("content://") || isPrivate(it)) }
        val resolvedPath = incoming.retainedPath.safePath() ?: existing?.retainedPath.safePath()
        // resolvedPath already passed safePath, so this is true whenever any path resolved and
        // false only when none did.
        val resolvedOffline = resolvedPath?.let {
            it.startsWith("content://") || isPrivate(it)
        } ?: false
        // This starts from incoming, so localId, provider and any field not overridden below
        // always come from incoming.
        return incoming.copy(
            // Never let a blank incoming title overwrite the existing one.
            title = incoming.title.ifBlank { existing?.title ?: "" },
            artist = incoming.artist?.ifBlank { null } ?: existing?.artist,
            durationSeconds = incoming.durationSeconds ?: existing?.durationSeconds,
            mimeType = incoming.mimeType?.ifBlank { null } ?: existing?.mimeType,
            telegramChatId = incoming.telegramChatId ?: existing?.telegramChatId,
            telegramMessageId = incoming.telegramMessageId ?: existing?.telegramMessageId,
            retainedPath = resolvedPath,
            availableOffline = resolvedOffline,
            // First-acquisition time is immutable once recorded; only the initial insert stamps it.
            acquiredAtEpochMs = existing?.acquiredAtEpochMs ?: incoming.acquiredAtEpochMs,
            artworkUrl = incoming.artworkUrl?.ifBlank { null } ?: existing?.artworkUrl,
            album = incoming.album?.ifBlank { null } ?: existing?.album,
            fileSizeBytes = incoming.fileSizeBytes ?: existing?.fileSizeBytes,
            // Keep the most recent known play time.
            lastPlayedEpochMs = listOfNotNull(incoming.lastPlayedEpochMs, existing?.lastPlayedEpochMs)
                .maxOrNull(),
            // An absent incoming folder/path never clears the existing one.
            localFolderId = incoming.localFolderId ?: existing?.localFolderId,
            relativePath = incoming.relativePath ?: existing?.relativePath,
            // Genre/year survive a re-import that doesn't carry them.
            genre = incoming.genre ?: existing?.genre,
            year = incoming.year ?: existing?.year,
        )
    }

/**
 * acquiredAtEpochMs is not passed into Track.
 */
fun TrackEntity.toDomain(): Track = Track(
        localId = localId,
        provider = provider,
        title = title,
        artist = artist,
        durationSeconds = durationSeconds,
        mimeType = mimeType,
        retainedPath = retainedPath,
        availableOffline = availableOffline,
        telegramChatId = telegramChatId,
        telegramMessageId = telegramMessageId,
        artworkUrl = artworkUrl,
        album = album,
        fileSizeBytes = fileSizeBytes,
        lastPlayedEpochMs = lastPlayedEpochMs,
        localFolderId = localFolderId,
        relativePath = relativePath,
        genre = genre,
        year = year,
    )

/**
 * True when a track's offline state must drop to CLOUD: it carries download state but its
 * [retainedPath] is missing, blank or rejected by [isPrivateValid]. A row with neither an offline
 * flag nor a retained path is left untouched.
 */
fun shouldDemoteToCloud(
    availableOffline: Boolean,
    retainedPath: String?,
    isPrivateValid: (String) -> Boolean,
): Boolean {
    // Any non-null path counts as download state, even a blank one, so a blank path with offline
    // false is still demoted.
    val hasDownloadState = availableOffline || retainedPath != null
    if (!hasDownloadState) return false
    // For example, offline true with a null path gives true, and offline false with "" also gives
    // true.
    return retainedPath == null || retainedPath.isBlank() || !isPrivateValid(retainedPath)
}
