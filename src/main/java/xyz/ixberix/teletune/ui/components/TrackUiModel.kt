/*
 * Carries one track's display fields alongside the domain Track they describe, plus flags for
 * availability, download progress and playback.
 */
package xyz.ixberix.teletune.ui.components

import xyz.ixberix.teletune.domain.Track

data class TrackUiModel(
    val localId: String,
    val telegramFileId: Int?,
    val title: String,
    val artist: String,
    val album: String?,
    val durationFormatted: String,
    val durationSeconds: Long?,
    val artworkUrl: String?,
    val availabilityStatus: TrackAvailabilityStatus,
    val downloadProgress: Float? = null,
    val isCurrentTrack: Boolean = false,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val domainTrack: Track
)
