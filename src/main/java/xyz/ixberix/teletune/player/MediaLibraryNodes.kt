/*
 * Builds and parses the string IDs of the media browse tree. Playlist and track nodes are a fixed
 * prefix plus the domain ID, and the extract functions reverse that.
 */
package xyz.ixberix.teletune.player

object MediaLibraryNodes {
    const val ROOT_ID = "teletune_root"
    const val CATEGORY_OFFLINE_ID = "category/offline"
    const val CATEGORY_RECENT_ID = "category/recent"
    const val CATEGORY_PLAYLISTS_ID = "category/playlists"
    const val PREFIX_PLAYLIST = "playlist/"
    const val PREFIX_TRACK = "track/"

    fun buildPlaylistNodeId(playlistId: String) = PREFIX_PLAYLIST + playlistId

    /**
     * Example: "playlist/42" gives "42", while "track/7" gives null because the prefix does not
     * match.
     */
    fun extractPlaylistId(nodeId: String): String? = nodeId.takeIf { it.startsWith(PREFIX_PLAYLIST) }?.removePrefix(PREFIX_PLAYLIST)

    fun buildTrackNodeId(localId: String) = PREFIX_TRACK + localId

    /**
     * Example: "track/abc" gives "abc", and ROOT_ID gives null.
     */
    fun extractTrackId(nodeId: String): String? = nodeId.takeIf { it.startsWith(PREFIX_TRACK) }?.removePrefix(PREFIX_TRACK)
}
