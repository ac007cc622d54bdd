package xyz.ixberix.teletune.data

/**
 * Deletes offline tracks that belong to no playlist, then clears the download state of the rest.
 */
suspend fun clearAllOfflineTracks(library: RoomMusicLibrary) {
    // Must run before clearing downloads, because once the download state is cleared no row counts
    // as offline and nothing would be deleted.
    library.database.tracks().deleteOfflineNotInPlaylists()
    library.database.tracks().removeAllDownloads()
}
