package xyz.ixberix.teletune.domain

/**
 * Combined data for the local discovery view.
 */
data class LocalDiscoveryData(
    val recentTracks: List<Track> = emptyList(),
    val mostPlayedTracks: List<Track> = emptyList(),
    val albums: List<String> = emptyList(),
    val genres: List<String> = emptyList()
)
