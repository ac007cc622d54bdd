package xyz.ixberix.teletune.ui.screens.player

import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.lyrics.LyricsResult

/** The full player's state; lyrics are loaded once per track. */
data class PlayerUiState(
    val currentTrack: Track? = null,
    val isPlaying: Boolean = false,
    val durationMs: Long = 0L,
    val isSleepTimerRunning: Boolean = false,
    val sleepTimerRemainingSeconds: Long = 0L,
    val currentLyrics: LyricsResult? = null,
    val isLyricsLoading: Boolean = false,
)
