package xyz.ixberix.teletune.data

import androidx.room.withTransaction
import kotlinx.coroutines.sync.withLock
import java.io.File

/**
 * Delete a track from Room and from disk, removing every playlist reference. The
 * delete sequence runs under the {@code trackId} retain mutex.
 */
suspend fun deleteTrackAndFiles(library: RoomMusicLibrary, trackId: String, retainedPath: String?) {
    val mutex = RoomMusicLibrary.retainMutexFor(trackId)
    mutex.withLock {
        // The row is read before it is deleted so its paths survive. Playlist references are
        // removed in the same transaction, so no playlist is left pointing at a missing track.
        val (path, artworkUrl) = library.database.withTransaction {
            val entity = library.database.tracks().getById(trackId)
            library.database.playlists().removeTrackFromAllPlaylists(trackId)
            library.database.tracks().delete(trackId)
            entity?.retainedPath to entity?.artworkUrl
        }
        // Delete both the stored path and the caller's fallback path, ignoring failures.
        listOfNotNull(path, retainedPath).distinct().forEach {
            try {
                library.files.deleteStored(File(it))
            } catch (e: Exception) {
            }
        }
        // Runs after the row is gone, so this track no longer counts as a reference to its
        // artwork.
        library.cleanUnreferencedArtwork(artworkUrl, trackId)
    }
}
