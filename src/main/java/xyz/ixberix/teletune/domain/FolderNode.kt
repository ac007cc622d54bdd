package xyz.ixberix.teletune.domain

/**
 * Represents a node in the local music tree structure (a folder and its descendants).
 */
data class FolderNode(
    val name: String,
    val fullPath: String,
    val uriString: String,
    val subFolders: List<FolderNode> = emptyList(),
    val tracks: List<Track> = emptyList()
) {
    /**
     * Gets the total tracks count recursively inside this node and its sub-folders.
     */
    val totalTracksCount: Int
        get() = tracks.size + subFolders.sumOf { it.totalTracksCount }
}
