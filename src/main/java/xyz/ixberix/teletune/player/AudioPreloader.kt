/*
 * Watches the player's current track, position, duration and playing state, and starts fetching
 * the next queued track once the current one has 20 seconds or less left. Monitoring begins at
 * construction because init calls start, and stop cancels it. Each time the window is hit,
 * checkAndPreloadNextTrack runs, and the recorded next-track id keeps the fetch to once per track.
 * The secondary constructor plugs in a TDLib download as the preload action.
 */
package xyz.ixberix.teletune.player

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.telegram.TdLibEngine

/**
 * Predictive audio pre-buffering preloader.
 *
 * Monitors audio playback progress and triggers a background download of the next
 * track in the queue when the current track is nearing its end.
 */
class AudioPreloader(
    private val audioPlayer: AudioPlayer,
    private val preloadAction: (Track) -> Unit,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + Job())
) {
    /**
     * Holds the localId of the next track already handled, whether fetched or found offline. It is
     * cleared whenever the playing track changes.
     */
    private val _preloadedTrackId = MutableStateFlow<String?>(null)
    val preloadedTrackId: StateFlow<String?> = _preloadedTrackId.asStateFlow()

    private val _isPreloading = MutableStateFlow(false)
    val isPreloading: StateFlow<Boolean> = _isPreloading.asStateFlow()

    private var monitorJob: Job? = null
    /**
     * Holds the last seen localId of the playing track, used only to detect track changes.
     */
    private var currentPlayingId: String? = null

    companion object {
        private const val TAG = "AudioPreloader"
        const val DEFAULT_THRESHOLD_MS = 20_000L // 20 seconds before track end
    }

    /**
     * Tracks without a telegramFileId are silently skipped by this action.
     */
    constructor(
        audioPlayer: AudioPlayer,
        engine: TdLibEngine,
        scope: CoroutineScope = CoroutineScope(Dispatchers.Main + Job())
    ) : this(
        audioPlayer = audioPlayer,
        preloadAction = { track ->
            val fileId = track.telegramFileId
            if (fileId != null) {
                Log.d(TAG, "Pre-buffering next track via TDLib: ${track.title} (fileId=$fileId)")
                engine.downloadAudio(fileId, track) { file ->
                    Log.d(TAG, "Pre-buffering completed for ${track.title} at ${file.absolutePath}")
                }
            }
        },
        scope = scope
    )

    init {
        start()
    }

    /**
     * Start the real-time monitoring loop.
     */
    fun start() {
        // Makes repeated start calls harmless while the loop is running.
        if (monitorJob?.isActive == true) return
        monitorJob = scope.launch {
            // Positions arrive continuously, so any emission inside the window calls
            // checkAndPreloadNextTrack again; the id check there stops repeat fetches.
            combine(
                audioPlayer.currentTrack,
                audioPlayer.positionMs,
                audioPlayer.durationMs,
                audioPlayer.isPlaying
            ) { track, pos, dur, playing ->
                Quadruple(track, pos, dur, playing)
            }.collectLatest { (track, pos, dur, playing) ->
                if (track?.localId != currentPlayingId) {
                    // A new track, or none, resets the state so the following track can be
                    // preloaded.
                    currentPlayingId = track?.localId
                    _preloadedTrackId.value = null
                    _isPreloading.value = false
                }

                if (track != null && playing && dur > 0) {
                    val remainingMs = dur - pos
                    // For example, with dur 200000 and pos 185000, 15000 remains and a preload
                    // starts. At pos 200000, remainingMs is 0, which falls outside 1..20000, so
                    // nothing happens.
                    if (remainingMs in 1..DEFAULT_THRESHOLD_MS) {
                        checkAndPreloadNextTrack()
                    }
                }
            }
        }
    }

    /**
     * Stops the preloader monitoring loop.
     */
    fun stop() {
        monitorJob?.cancel()
        monitorJob = null
        _isPreloading.value = false
    }

    /**
     * Resolves and triggers the background pre-buffer for the next track in the queue.
     * Resource safety: Checks for duplicate fetches.
     */
    fun checkAndPreloadNextTrack() {
        if (audioPlayer.currentTrack.value == null) return
        val nextTrack = audioPlayer.peekNextTrack() ?: return
        
        // Prevent redundant/duplicate downloads
        if (_preloadedTrackId.value == nextTrack.localId) return
        
        // Skip if the next track is already available offline
        if (audioPlayer.isAvailableOffline(nextTrack)) {
            // Offline tracks are marked as handled without calling preloadAction.
            _preloadedTrackId.value = nextTrack.localId
            return
        }

        // The id is set before the action runs, so an action that throws is not retried until the
        // playing track changes.
        _preloadedTrackId.value = nextTrack.localId
        _isPreloading.value = true
        Log.i(TAG, "Predictive pre-buffering triggered for: ${nextTrack.title} (${nextTrack.artist})")

        try {
            preloadAction(nextTrack)
        } catch (e: Exception) {
            Log.e(TAG, "Error preloading track ${nextTrack.title}: ${e.message}", e)
        } finally {
            // The flag stays true only for the duration of the preloadAction call itself.
            _isPreloading.value = false
        }
    }

    /**
     * Carries the four combined flow values so collectLatest can destructure them.
     */
    private data class Quadruple<A, B, C, D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D
    )
}
