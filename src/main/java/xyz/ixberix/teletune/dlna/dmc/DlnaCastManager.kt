/*
 * Keeps the single connection to a remote DLNA media renderer and drives it through
 * AvTransportClient calls, publishing the connected device and casting flag as StateFlows.
 * connectDevice stores the device and starts a once-a-second poll of its transport state, which
 * turns state changes into onRemotePlayStateChanged or onTrackEndedListener callbacks on the main
 * thread. castTrack makes sure the local media server is running and waits for its address. It
 * then sends the track URI, Play and an optional next-track URI. pause and resume set
 * ignoreNextRemoteState before sending their command, so the poll can swallow the renderer's echo
 * of it.
 */
package xyz.ixberix.teletune.dlna.dmc

import android.content.Context
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import xyz.ixberix.teletune.dlna.DlnaServerManager
import xyz.ixberix.teletune.dlna.didl.DidlLiteBuilder
import xyz.ixberix.teletune.domain.Track

object DlnaCastManager {
    private const val TAG = "DlnaCastManager"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or the other launches; Main
     * is only the default, since every network call here switches to Dispatchers.IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Created on the first getScanner call and reused afterwards.
     */
    private var scanner: DlnaRendererScanner? = null

    /**
     * Null while no renderer is connected; connectDevice sets it and disconnectDevice clears it,
     * together with _isCasting.
     */
    private val _connectedDevice = MutableStateFlow<DlnaRendererDevice?>(null)
    val connectedDevice: StateFlow<DlnaRendererDevice?> = _connectedDevice.asStateFlow()

    private val _isCasting = MutableStateFlow(false)
    val isCasting: StateFlow<Boolean> = _isCasting.asStateFlow()

    /** The ID of the track currently loaded on the remote renderer, or null if none. */
    @Volatile
    private var lastCastTrackId: String? = null

    /**
     * Set by pause or resume and cleared by the poll at the next transport-state change it sees,
     * whether or not that state matches.
     */
    @Volatile
    private var ignoreNextRemoteState: String? = null
    /**
     * Holds the only running poll; startStatusPolling and disconnectDevice cancel it before
     * replacing or clearing it.
     */
    private var statusPollJob: Job? = null

    /**
     * Receives true when the renderer reports PLAYING, and false for PAUSED_PLAYBACK or for a
     * STOPPED that was not preceded by playing.
     */
    var onRemotePlayStateChanged: ((Boolean) -> Unit)? = null
    /**
     * Invoked once per transition from a playing state to STOPPED, which is how the app learns
     * that a remote track has finished.
     */
    var onTrackEndedListener: (() -> Unit)? = null

    /**
     * Uses the application context, so the scanner holds no Activity; the context passed on later
     * calls is ignored once the scanner exists.
     */
    fun getScanner(context: Context): DlnaRendererScanner {
        if (scanner == null) {
            scanner = DlnaRendererScanner(context.applicationContext, scope)
        }
        return scanner!!
    }

    /**
     * A second call replaces the previous device without sending it Stop; only the polling
     * switches to the new device.
     */
    fun connectDevice(device: DlnaRendererDevice) {
        _connectedDevice.value = device
        _isCasting.value = true
        Log.i(TAG, "Connected to remote DLNA renderer: ${device.friendlyName}")
        startStatusPolling(device)
    }

    /**
     * Local state is cleared at once, and the Stop request runs afterwards in the background with
     * any failure ignored.
     */
    fun disconnectDevice() {
        statusPollJob?.cancel()
        statusPollJob = null
        val device = _connectedDevice.value
        if (device != null) {
            // The device was read before the state is cleared, so this Stop still targets the
            // renderer being left.
            scope.launch(Dispatchers.IO) {
                try {
                    AvTransportClient.stop(device.avTransportControlUrl)
                } catch (_: Exception) {}
            }
        }
        _connectedDevice.value = null
        _isCasting.value = false
        // After this, isTrackCurrentlyLoaded returns false for every track until a new cast
        // succeeds.
        lastCastTrackId = null
        Log.i(TAG, "Disconnected from DLNA renderer")
    }

    private fun startStatusPolling(device: DlnaRendererDevice) {
        statusPollJob?.cancel()
        statusPollJob = scope.launch(Dispatchers.IO) {
            // Both variables are local to this job, so a reconnect starts with no remembered state
            // and not playing.
            var lastTransportState: String? = null
            var isPlaying = false
            while (isActive) {
                // The delay comes before each query, so the first state arrives about one second
                // after connecting.
                delay(1000L)
                try {
                    val state = AvTransportClient.getTransportInfo(device.avTransportControlUrl)
                    // Null answers and repeated states are skipped; only transitions reach the
                    // logic below.
                    if (state != null && state != lastTransportState) {
                        Log.d(TAG, "DLNA renderer transport state changed from $lastTransportState to $state")

                        // A state the app just requested through pause() or resume() is consumed
                        // here, so the renderer's echo of our own command does not fire
                        // onRemotePlayStateChanged back into the app. A consumed PLAYING still
                        // counts as playing, so the STOPPED that ends the track advances the queue.
                        if (ignoreNextRemoteState != null && state == ignoreNextRemoteState) {
                            ignoreNextRemoteState = null
                            if (state == "PLAYING") isPlaying = true
                            lastTransportState = state
                            continue
                        }
                        // A non-matching state also drops the expectation, so a request the
                        // renderer never confirmed cannot swallow a later state.
                        ignoreNextRemoteState = null

                        // Other states, such as TRANSITIONING, fire no callback but are still
                        // recorded as the last state.
                        when (state) {
                            "PLAYING" -> {
                                isPlaying = true
                                withContext(Dispatchers.Main) {
                                    onRemotePlayStateChanged?.invoke(true)
                                }
                            }
                            "PAUSED_PLAYBACK" -> {
                                withContext(Dispatchers.Main) {
                                    onRemotePlayStateChanged?.invoke(false)
                                }
                            }
                            "STOPPED" -> {
                                // Example: PLAYING then STOPPED calls onTrackEndedListener and
                                // resets isPlaying; a STOPPED with no earlier PLAYING is reported
                                // as paused instead.
                                if (isPlaying) {
                                    isPlaying = false
                                    Log.i(TAG, "DLNA renderer reached STOPPED after playing. Advancing queue.")
                                    withContext(Dispatchers.Main) {
                                        onTrackEndedListener?.invoke()
                                    }
                                } else {
                                    withContext(Dispatchers.Main) {
                                        onRemotePlayStateChanged?.invoke(false)
                                    }
                                }
                            }
                        }
                        lastTransportState = state
                    }
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Starts the embedded HTTP server if needed and begins casting the given track to the connected device.
     */
    fun castTrack(context: Context, track: Track, nextTrack: Track? = null, onComplete: ((Boolean) -> Unit)? = null) {
        // With no connected device, failure is reported synchronously on the caller's thread.
        val device = _connectedDevice.value ?: run {
            onComplete?.invoke(false)
            return
        }

        // Start the local server if not running
        if (DlnaServerManager.serverState.value.localIp == null) {
            DlnaServerManager.startServer(context)
        }

        scope.launch(Dispatchers.IO) {
            try {
                // Wait a short time for the server to bind
                var retries = 0
                // Checks up to 15 times at 200 ms intervals, waiting about three seconds in all.
                while (DlnaServerManager.serverState.value.localIp == null && retries < 15) {
                    delay(200)
                    retries++
                }

                // A server that still reports no URL after the wait fails the cast: the renderer
                // could not reach a loopback address of this phone.
                val currentServerUrl = DlnaServerManager.serverState.value.serverUrl ?: run {
                    onComplete?.invoke(false)
                    return@launch
                }

                val trackUrl = "$currentServerUrl/audio/${track.localId}"
                val didlItem = DidlLiteBuilder.trackToAudioItem(track, "c_all", currentServerUrl)
                val didlLite = DidlLiteBuilder.toDidlLiteXml(listOf(didlItem))

                // Send SetAVTransportURI to the renderer
                val setUriSuccess = AvTransportClient.setUri(
                    controlUrl = device.avTransportControlUrl,
                    uri = trackUrl,
                    metadata = didlLite
                )

                // Play is not sent after a failed SetAVTransportURI, and lastCastTrackId keeps its
                // previous value.
                if (!setUriSuccess) {
                    onComplete?.invoke(false)
                    return@launch
                }

                // Send Play command
                val playSuccess = AvTransportClient.play(device.avTransportControlUrl)
                // Recorded once SetAVTransportURI succeeded, even if the Play command itself
                // fails, unless the device was disconnected meanwhile.
                if (_connectedDevice.value == device) lastCastTrackId = track.localId

                // Preload next track if there is one
                if (nextTrack != null) {
                    val nextTrackUrl = "$currentServerUrl/audio/${nextTrack.localId}"
                    val nextDidlItem = DidlLiteBuilder.trackToAudioItem(nextTrack, "c_all", currentServerUrl)
                    val nextDidlLite = DidlLiteBuilder.toDidlLiteXml(listOf(nextDidlItem))
                    // The result is not checked, so a failed preload does not change the outcome
                    // reported to onComplete.
                    AvTransportClient.setNextUri(
                        controlUrl = device.avTransportControlUrl,
                        uri = nextTrackUrl,
                        metadata = nextDidlLite
                    )
                }

                // onComplete reflects only the Play result and runs on the IO dispatcher, not on
                // the main thread.
                onComplete?.invoke(playSuccess)
            } catch (e: Exception) {
                Log.e(TAG, "Error casting track ${track.title}: ${e.message}", e)
                onComplete?.invoke(false)
            }
        }
    }

    /** Returns true when [trackId] is the track currently loaded on the remote renderer. */
    fun isTrackCurrentlyLoaded(trackId: String): Boolean = lastCastTrackId == trackId

    /**
     * The expectation is set before the request is launched, so it is already in place when the
     * renderer reports the new state; the pause result itself is not checked.
     */
    fun pause() {
        val device = _connectedDevice.value ?: return
        ignoreNextRemoteState = "PAUSED_PLAYBACK"
        scope.launch(Dispatchers.IO) {
            AvTransportClient.pause(device.avTransportControlUrl)
        }
    }

    /**
     * Sends Play to the already loaded URI, and the poll swallows the PLAYING echo that follows.
     */
    fun resume() {
        val device = _connectedDevice.value ?: return
        ignoreNextRemoteState = "PLAYING"
        scope.launch(Dispatchers.IO) {
            AvTransportClient.play(device.avTransportControlUrl)
        }
    }

    /**
     * Fire-and-forget: the result is ignored, and the poll reports any resulting state change.
     */
    fun next() {
        val device = _connectedDevice.value ?: return
        scope.launch(Dispatchers.IO) {
            AvTransportClient.next(device.avTransportControlUrl)
        }
    }

    fun previous() {
        val device = _connectedDevice.value ?: return
        scope.launch(Dispatchers.IO) {
            AvTransportClient.previous(device.avTransportControlUrl)
        }
    }

    /**
     * Example: 3725 seconds gives 1 h, 2 min, 5 s, so the target is 01:02:05.
     */
    fun seekTo(seconds: Long) {
        val device = _connectedDevice.value ?: return
        val hrs = seconds / 3600
        val mins = (seconds % 3600) / 60
        val secs = seconds % 60
        val target = String.format(Locale.US, "%02d:%02d:%02d", hrs, mins, secs)
        scope.launch(Dispatchers.IO) {
            AvTransportClient.seek(device.avTransportControlUrl, target)
        }
    }
}
