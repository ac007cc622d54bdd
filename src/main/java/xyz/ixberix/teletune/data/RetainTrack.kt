package xyz.ixberix.teletune.data

import androidx.room.withTransaction
import java.io.File
import kotlinx.coroutines.sync.withLock
import xyz.ixberix.teletune.domain.Track

/**
 * Stores the audio of [track] from [sourcePath] in private storage, serialized per track on
 * RoomMusicLibrary.retainMutexFor so two concurrent retains for the same track can't duplicate.
 *
 * The existing stored file is reused when it is the source file itself or has the same length
 * as the source. Otherwise the source is copied into the store.
 *
 * The DB update ([RoomMusicLibrary.updateRetainedTrack]) is run in a single transaction; on
 * failure, a NEW file stored for this call is deleted so no orphan remains. After the commit, a
 * previous stored copy at a different path is deleted.
 */
internal suspend fun RoomMusicLibrary.retainTrack(track: Track, sourcePath: String): Track {
    // The lock is keyed by localId, so retains of different tracks run in parallel and only calls
    // for the same id wait on each other.
    val lock = RoomMusicLibrary.retainMutexFor(track.localId)
    lock.withLock {
        // Latest row is the source of truth for the existing retained path — the caller's [track]
        // may carry a stale retainedPath from a prior retain.
        val existing = database.tracks().getById(track.localId)
        // The caller's retainedPath is used only when no row exists for this id.
        val existingPath = existing?.retainedPath ?: track.retainedPath
        val source = File(sourcePath)
        val existingFile = existingPath?.let { File(it) }?.takeIf { files.isStored(it) }
        // Reuse the store only when it is the source itself or its byte size matches the source.
        val reuse = existingFile != null &&
            (existingFile == source || existingFile.length() == source.length())
        val destination = if (reuse) {
            // This cannot throw, because reuse is true only when existingFile is non-null.
            existingFile!!
        } else {
            files.retain(source, track.mimeType?.substringAfterLast('/'))
        }
        val freshFile = destination
        // The size is read from the stored file, so a reused copy reports its own length, not the
        // source's.
        val freshSize = freshFile.length()
        val persisted = track.copy(
            retainedPath = freshFile.absolutePath,
            availableOffline = true,
            fileSizeBytes = freshSize,
        )
        val updated = try {
            database.withTransaction { updateRetainedTrack(persisted) }.toDomain()
        } catch (e: Exception) {
            // DB swap failed: a NEW file was copied for this call — delete it so no orphan remains.
            // A reused existing store is left untouched.
            if (!reuse && freshFile != source) {
                // The guard above skips deletion when the fresh file is the caller's source, so a
                // failed update never removes the input.
                try {
                    freshFile.delete()
                } catch (_: Exception) {
                }
            }
            // Rethrown after cleanup, so the caller sees the original database failure.
            throw e
        }
        // DB committed — now it is safe to evict the previous copy. Only reached after a successful
        // commit, so a Room failure above leaves the old file untouched.
        if (existingPath != null && existingPath != freshFile.absolutePath) {
            try {
                val stale = File(existingPath)
                // The previous path may be the source itself, and the source is never deleted
                // here.
                if (stale != source) files.deleteStored(stale)
            } catch (_: Exception) {
                // Best-effort cleanup.
            }
        }
        return updated
    }
}
