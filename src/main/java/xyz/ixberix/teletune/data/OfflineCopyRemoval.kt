package xyz.ixberix.teletune.data

import androidx.room.withTransaction

import kotlinx.coroutines.sync.withLock

import java.io.File

// Rimuove la copia offline: legge path e artworkUrl nella transazione, poi fa IO file dopo la tx.
internal class OfflineCopyRemoval(
        private val localId: String,
        private val library: RoomMusicLibrary,
) {
    suspend operator fun invoke() {
        // Stessa mutex per traccia usata dal retain.
        val trackMutex = RoomMusicLibrary.retainMutexFor(localId)
        // The lock covers the read, the update and the file deletion, so a concurrent retain of
        // this track cannot interleave.
        trackMutex.withLock {
            // A missing row yields null to null, so no file is deleted.
            val (path, art) =
                    library.database.withTransaction {
                        // The read must run before removeDownload so that the captured values
                        // match the row as it was.
                        val storedRow = library.database.tracks().getById(localId)
                        library.database.tracks().removeDownload(localId)
                        // Cattura path/artwork dalla riga letta prima dell'aggiornamento;
                        // l'IO sui file avviene dopo, fuori dalla tx.
                        storedRow?.let { it.retainedPath to it.artworkUrl }
                                ?: (null to null)
                    }
            // Cancellazione best effort: gli errori vengono ignorati.
            path?.let {
                try {
                    library.files.deleteStored(File(it))
                } catch (e: Exception) {
                }
            }
            // This runs even when the row was missing or the deletion failed, and art may be null.
            library.cleanUnreferencedArtwork(art, localId)
        }
    }
}
