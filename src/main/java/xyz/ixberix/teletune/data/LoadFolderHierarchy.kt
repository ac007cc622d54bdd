/*
 * Builds a folder tree from one folder's tracks, or from every local-provider track when no id is
 * given, and returns any exception as a failed Result.
 */
package xyz.ixberix.teletune.data

import xyz.ixberix.teletune.domain.FolderNode

suspend fun LocalMusicRepositoryImpl.loadFolderHierarchy(folderId: String?): Result<FolderNode> = runCatching {
    val tracks = if (folderId != null) {
        trackDao.getTracksByFolderId(folderId)
    } else {
        trackDao.getAll().filter { it.provider == "local" }
    }
    val domainTracks = tracks.map { it.toDomain() }
    buildNodeTree("Tutte le Cartelle", domainTracks)
}
