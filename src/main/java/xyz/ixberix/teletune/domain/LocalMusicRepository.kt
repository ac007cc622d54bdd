package xyz.ixberix.teletune.domain

import android.net.Uri
import kotlinx.coroutines.flow.Flow

/**
 * Interface to manage local music source directories and scan files.
 */
interface LocalMusicRepository {
    
    /** Observes monitored saved local folders. */
    fun observeMonitoredFolders(): Flow<List<LocalFolder>>
    
    /** Observes combined data for Discovery Hub. */
    fun observeLocalDiscoveryHub(): Flow<LocalDiscoveryData>

    /**
     * Registers a new folder tree.
     */
    suspend fun addFolder(treeUri: Uri, displayName: String): Result<LocalFolder>

    /**
     * Removes a registered folder tree.
     */
    suspend fun removeFolder(folderId: String): Result<Unit>

    /**
     * Scans a single registered folder, reporting progress through [onProgress].
     */
    suspend fun scanFolder(
        folderId: String,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): Result<Int>

    /**
     * Rescans all registered folders.
     */
    suspend fun rescanAllFolders(): Result<Int>

    /**
     * Retrieves the folder tree structure.
     */
    suspend fun getFolderHierarchy(folderId: String? = null): Result<FolderNode>

    /**
     * Retrieves all tracks from a specific album.
     */
    suspend fun getTracksByAlbum(album: String): Result<List<Track>>

    /**
     * Retrieves all tracks matching a genre tag.
     */
    suspend fun getTracksByGenre(genre: String): Result<List<Track>>
}
