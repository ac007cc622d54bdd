package xyz.ixberix.teletune.domain

import kotlinx.coroutines.flow.Flow

/**
 * Domain-level port for retaining a [Track] into local storage.
 */
interface MusicLibrary {

    /** Live list of all persisted Tracks. */
    fun observeTracks(): Flow<List<Track>>

    /**
     * Persists [track] plus its bytes from [sourcePath] into library storage and
     * returns the resulting [Track].
     */
    suspend fun retain(track: Track, sourcePath: String): Track

    /**
     * Removes the downloaded copy of the track with [trackId].
     */
    suspend fun removeDownload(trackId: String)

    /** Deletes the track with [trackId] stored at [retainedPath]. */
    suspend fun deleteTrack(trackId: String, retainedPath: String?)
}
