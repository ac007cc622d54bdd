/*
 * Immutable snapshot of playback queue state. The defaults pair a null current track with index -1
 * and a count of zero.
 */
package xyz.ixberix.teletune.domain

data class PlaybackQueueState(
    val currentTrack: Track? = null,
    val currentIndex: Int = -1,
    val items: List<Track> = emptyList(),
    val upcomingTracks: List<Track> = emptyList(),
    val previousTracks: List<Track> = emptyList(),
    val totalCount: Int = 0,
    val isShuffleEnabled: Boolean = false,
    val repeatMode: PlaybackRepeatMode = PlaybackRepeatMode.OFF
)
