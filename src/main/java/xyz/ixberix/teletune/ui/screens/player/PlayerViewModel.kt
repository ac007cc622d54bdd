/*
 * Exposes the audio player's state and controls to the player screen as one PlayerUiState flow.
 * One coroutine merges track, play state, duration and sleep-timer state into that state. A second
 * coroutine reloads lyrics each time currentTrack emits. Both paths write through update with
 * copy, so each changes only its own fields. Playback and queue commands go straight to
 * AudioPlayer.
 */
package xyz.ixberix.teletune.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.lyrics.LrcClient
import xyz.ixberix.teletune.lyrics.LyricsResult
import xyz.ixberix.teletune.player.AudioPlayer

class PlayerViewModel(
    private val audioPlayer: AudioPlayer,
) : ViewModel() {

    private val _lyrics = MutableStateFlow<LyricsResult?>(null)
    private val _isLyricsLoading = MutableStateFlow(false)
    /**
     * Holds the lyrics request still running, so the next track change can cancel it before
     * starting its own.
     */
    private var lyricsFetchJob: Job? = null

    private val _uiState = MutableStateFlow(PlayerUiState())

    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    init {
        // Combine player-domain state into the UI state; lyrics is loaded per-track below.
        viewModelScope.launch {
            // Emits whenever any of the four sources emits, once each has a value, and rewrites
            // only the playback and timer fields; lyrics fields set by loadLyrics survive.
            combine(
                audioPlayer.currentTrack,
                audioPlayer.isPlaying,
                audioPlayer.durationMs,
                audioPlayer.sleepTimerController.state,
            ) { track, isPlaying, durationMs, sleepTimerState ->
                _uiState.update {
                    it.copy(
                        currentTrack = track,
                        isPlaying = isPlaying,
                        durationMs = durationMs,
                        isSleepTimerRunning = sleepTimerState.isRunning,
                        sleepTimerRemainingSeconds = sleepTimerState.remainingSeconds,
                    )
                }
            }.collect {}
        }
        // Lyrics: load on track change only — never on position progress.
        viewModelScope.launch {
            audioPlayer.currentTrack.collect { track ->
                loadLyrics(track)
            }
        }
    }

    private fun loadLyrics(track: Track?) {
        // Cancelling first keeps a slower request for the previous track from landing after the
        // new one starts.
        lyricsFetchJob?.cancel()
        // With no track, lyrics and the loading flag are cleared at once and no request is made.
        if (track == null) {
            _lyrics.value = null
            _isLyricsLoading.value = false
            _uiState.update {
                it.copy(
                    currentLyrics = null,
                    isLyricsLoading = false,
                )
            }
            return
        }
        lyricsFetchJob =
            viewModelScope.launch {
                _isLyricsLoading.value = true
                _uiState.update { it.copy(isLyricsLoading = true) }
                val result =
                    LrcClient.getLyrics(
                        trackName = track.title,
                        artistName = track.artist,
                        albumName = track.album,
                        durationSeconds = track.durationSeconds?.toInt(),
                    )
                // The private flows are set in step with the matching uiState fields.
                _lyrics.value = result
                _isLyricsLoading.value = false
                _uiState.update { it.copy(currentLyrics = result, isLyricsLoading = false) }
            }
    }

    fun togglePlayPause() = audioPlayer.togglePlayPause()

    fun next() = audioPlayer.next()

    fun previous() = audioPlayer.previous()

    fun seekTo(positionMs: Long) = audioPlayer.seekTo(positionMs)

    fun toggleShuffle() = audioPlayer.toggleShuffle()

    fun toggleRepeat() = audioPlayer.toggleRepeat()

    fun playQueueItem(index: Int) = audioPlayer.playQueueItem(index)

    fun removeQueueItem(index: Int) = audioPlayer.removeQueueItem(index)

    fun moveQueueItem(
        from: Int,
        to: Int,
    ) = audioPlayer.moveQueueItem(from, to)

    fun clearUpcomingQueue() = audioPlayer.clearUpcomingQueue()

    class Factory(
        private val audioPlayer: AudioPlayer,
    ) : ViewModelProvider.Factory {
        // The cast is unchecked because create always builds a PlayerViewModel, whatever
        // modelClass is requested.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PlayerViewModel(audioPlayer) as T
    }
}
