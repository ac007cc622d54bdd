package xyz.ixberix.teletune.data

/**
 * Rows flagged {@code availableOffline} for which [shouldDemoteToCloud] holds are demoted
 * back to cloud.
 *
 * @return the number of rows demoted.
 */
suspend fun demoteInvalidOfflineRows(library: RoomMusicLibrary): Int {
    // Loads every row and filters in memory. Each demotion below is a separate write, not one
    // transaction.
    val demoted = library.database.tracks().getAll()
        .filter { shouldDemoteToCloud(it.availableOffline, it.retainedPath, library::isPrivatePath) }
    demoted.forEach { library.database.tracks().removeDownload(it.localId) }
    return demoted.size
}
