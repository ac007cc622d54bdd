/*
 * Runs a countdown that lowers the player's volume linearly over a final fade window, then pauses
 * playback and publishes each tick as a SleepTimerState. All start paths go through
 * startWithSeconds, which replaces any running job and launches a loop that polls the wall clock
 * every 500 ms. Extending, cancelling and the natural stop all restore the captured starting
 * volume. Volume and pause use the injected callbacks when given, otherwise the provided player.
 */
package xyz.ixberix.teletune.smart

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import xyz.ixberix.teletune.player.AudioPlayer
import xyz.ixberix.teletune.player.AudioPlayerHolder

class SleepTimerController(
    private val playerProvider: () -> AudioPlayer? = { AudioPlayerHolder.instance },
    private val onSetVolume: ((Float) -> Unit)? = null,
    private val onPausePlayback: (() -> Unit)? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val onGetVolume: (() -> Float)? = null
) {
    // Its own Job lets timer jobs be cancelled without touching any caller's scope.
    private val scope = CoroutineScope(dispatcher + Job())
    private var timerJob: Job? = null

    internal val _state = MutableStateFlow(SleepTimerState())
    val state: StateFlow<SleepTimerState> = _state.asStateFlow()

    // The level that fading starts from and that gets restored. It is captured only when no timer
    // is running, so an extension keeps the original level rather than a faded one.
    internal var initialVolume: Float = 1.0f
    private val defaultFadeSeconds = 60L

    fun start(preset: SleepTimerPreset, fadeSeconds: Long = defaultFadeSeconds) {
        startWithSeconds(preset.totalSeconds, fadeSeconds)
    }

    fun start(durationMinutes: Int, fadeSeconds: Long = defaultFadeSeconds) {
        require(durationMinutes > 0) { "Duration must be greater than 0 minutes" }
        val totalSeconds = durationMinutes * 60L
        startWithSeconds(totalSeconds, fadeSeconds)
    }

    fun startWithSeconds(totalSeconds: Long, fadeSeconds: Long = defaultFadeSeconds, shownTotalSeconds: Long = totalSeconds) {
        if (totalSeconds <= 0L) {
            cancel()
            return
        }

        if (!_state.value.isRunning) {
            val player = playerProvider()
            initialVolume = player?.exoPlayer?.volume
                ?: onGetVolume?.invoke()
                ?: 1.0f
            // A muted start would leave the restore at silence, so it falls back to full volume.
            if (initialVolume <= 0f) initialVolume = 1.0f
        }

        // Example: a 30 s timer with the 60 s default fades over all 30 s.
        val effectiveFadeSeconds = fadeSeconds.coerceAtMost(totalSeconds)

        timerJob?.cancel()
        timerJob = scope.launch {
            // The end time is fixed once, so each tick derives the remaining time from the clock
            // and late ticks don't drift.
            val endTimeMillis = System.currentTimeMillis() + totalSeconds * 1000L

            _state.value = SleepTimerState(
                totalSeconds = shownTotalSeconds,
                remainingSeconds = totalSeconds,
                isRunning = true,
                isFading = totalSeconds <= effectiveFadeSeconds,
                volumeLevel = initialVolume
            )

            if (!isActive || totalSeconds <= 0L) {
                performPlaybackStop()
                return@launch
            }

            delay(500L)

            // Tick until time runs out, fading the volume during the last fade window
            while (true) {
                val now = System.currentTimeMillis()
                val remainingMs = (endTimeMillis - now).coerceAtLeast(0L)
                // Rounds up, so 1500 ms shows as 2 s and the count reaches 0 only when no time is
                // left.
                val remainingSeconds = (remainingMs + 999L) / 1000L

                val isFading = remainingSeconds <= effectiveFadeSeconds && effectiveFadeSeconds > 0L
                val currentVolume = if (isFading) {
                    // Example: with a 60 s window and 15000 ms left, fraction is 0.25, giving a
                    // quarter of initialVolume.
                    val fraction = (remainingMs / (effectiveFadeSeconds * 1000f)).coerceIn(0f, 1f)
                    initialVolume * fraction
                } else {
                    initialVolume
                }

                applyVolume(currentVolume)

                _state.value = SleepTimerState(
                    totalSeconds = shownTotalSeconds,
                    remainingSeconds = remainingSeconds,
                    isRunning = true,
                    isFading = isFading,
                    volumeLevel = currentVolume
                )

                if (!isActive || remainingSeconds <= 0L) {
                    performPlaybackStop()
                    return@launch
                }

                delay(500L)
            }
        }
    }

    fun extend(additionalMinutes: Int) {
        if (!_state.value.isRunning || additionalMinutes <= 0) return
        val currentRemaining = _state.value.remainingSeconds
        val currentTotal = _state.value.totalSeconds
        val additionalSeconds = additionalMinutes * 60L

        // Restores the volume first, because the timer may already be inside the fade window.
        applyVolume(initialVolume)

        // Example: 120 s left of a 900 s timer plus 5 minutes restarts at 420 s, with 1200 s shown
        // as the total.
        startWithSeconds(currentRemaining + additionalSeconds, shownTotalSeconds = currentTotal + additionalSeconds)
        _state.value = _state.value.copy(totalSeconds = currentTotal + additionalSeconds)
    }

    fun cancel() {
        timerJob?.cancel()
        timerJob = null
        applyVolume(initialVolume)
        _state.value = SleepTimerState(
            totalSeconds = 0L,
            remainingSeconds = 0L,
            isRunning = false,
            isFading = false,
            volumeLevel = initialVolume
        )
    }

    internal fun performPlaybackStop() {
        timerJob = null
        // Exceptions from pausing are swallowed, so the volume restore and state reset still run.
        try {
            if (onPausePlayback != null) {
                onPausePlayback.invoke()
            } else {
                playerProvider()?.exoPlayer?.pause()
            }
        } catch (_: Exception) {
        }
        applyVolume(initialVolume)
        _state.value = SleepTimerState(
            totalSeconds = 0L,
            remainingSeconds = 0L,
            isRunning = false,
            isFading = false,
            volumeLevel = initialVolume
        )
    }

    // Uses onSetVolume when it is supplied. Otherwise it sets the volume on the current player,
    // and a missing player or a thrown exception leaves the volume unchanged.
    internal fun applyVolume(volume: Float) {
        try {
            if (onSetVolume != null) {
                onSetVolume.invoke(volume)
            } else {
                playerProvider()?.exoPlayer?.volume = volume
            }
        } catch (_: Exception) {
        }
    }
}
