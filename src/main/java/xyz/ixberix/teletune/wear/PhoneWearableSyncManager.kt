/*
 * Pushes the phone's playback state and a capped track list to paired Wear devices as Wearable
 * Data Layer items. startObserving combines the player's current track, playing flag and duration
 * into a key. Each distinct key sends an urgent state snapshot, then watches the position flow and
 * resends on seeks, or every ten seconds while playing. Every send is launched as its own
 * coroutine on the IO dispatcher in the given scope and is not awaited by the caller.
 * syncTrackList writes parallel title, artist, id and offline-flag arrays and records the sent
 * slice in a shared companion field.
 */
package xyz.ixberix.teletune.wear

import android.content.Context
import android.os.SystemClock
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import xyz.ixberix.teletune.data.offlineStoreRoot
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.domain.isAvailableOffline
import xyz.ixberix.teletune.player.AudioPlayer

class PhoneWearableSyncManager(
    private val context: Context,
    private val audioPlayer: AudioPlayer,
    private val scope: CoroutineScope,
) {
    companion object {
        const val PATH_TRACKS = "/teletune/tracks"
        const val PATH_PLAYBACK_STATE = "/teletune/playback_state"
        const val PATH_COMMAND = "/teletune/command"
        // Ultima lista di brani sincronizzata con il Wear
        @Volatile
        var lastSyncedTracks: List<Track> = emptyList()

        // Limite di brani da sincronizzare
        const val SYNCED_TRACKS_LIMIT = 30

        /**
         * Minimum gap between routine position updates while playing; paused state only resends on
         * a seek.
         */
        private const val POSITION_SYNC_INTERVAL_MS = 10_000L
        /**
         * A position further than this from the extrapolated one counts as a seek and is sent as
         * urgent.
         */
        private const val SEEK_JUMP_MS = 2_000L
    }

    /**
     * Resolved on first use, which happens inside syncTrackList on the IO dispatcher.
     */
    private val storeRoot: File by lazy {
        offlineStoreRoot(context)
    }

    private val dataClient: DataClient by lazy { Wearable.getDataClient(context) }
    @Suppress("unused")
    private val messageClient: MessageClient by lazy { Wearable.getMessageClient(context) }
    @Suppress("unused")
    private val nodeClient: NodeClient by lazy { Wearable.getNodeClient(context) }

    private var observeJob: Job? = null

    @Synchronized
    fun startObserving() {
        // The synchronized check means repeated calls start only one collector, while a finished
        // or cancelled job lets a new one start.
        if (observeJob?.isActive == true) return

        observeJob = scope.launch {
            // Cambia solo quando cambiano la traccia, lo stato play/pausa o la durata.
            val changes = combine(
                audioPlayer.currentTrack,
                audioPlayer.isPlaying,
                audioPlayer.durationMs,
                ::PlaybackKey,
            ).distinctUntilChanged()

            // Per ogni nuovo evento, sync immediato + monitor della posizione mediante collect
            changes.collectLatest { key ->
                var lastPos = audioPlayer.positionMs.value
                // These hold the last position sent and when it was sent. collectLatest cancels
                // the inner position collection when the key changes, so each new key starts from
                // a fresh baseline.
                var lastSentAt = SystemClock.elapsedRealtime()

                sendPlaybackState(key.track, key.isPlaying, lastPos, key.durationMs, urgent = true)

                audioPlayer.positionMs.collect { pos ->
                    val now = SystemClock.elapsedRealtime()
                    // Example: playing, 5000 sent, 3000 ms later expected is 8000, so 8200 is
                    // normal progress but 20000 is a seek. When paused, expected stays at lastPos,
                    // so any move over 2000 ms is a seek.
                    val expected = if (key.isPlaying) lastPos + (now - lastSentAt) else lastPos
                    val seeked = abs(pos - expected) > SEEK_JUMP_MS

                    // A seek resets the baseline at once, so the ten-second timer restarts from
                    // the jump.
                    if (seeked || (key.isPlaying && now - lastSentAt >= POSITION_SYNC_INTERVAL_MS)) {
                        lastPos = pos
                        lastSentAt = now
                        sendPlaybackState(key.track, key.isPlaying, pos, key.durationMs, urgent = seeked)
                    }
                }
            }
        }
    }

    // Chiave che identifica traccia, stato di riproduzione e durata
    private data class PlaybackKey(
        val track: Track?,
        val isPlaying: Boolean,
        val durationMs: Long,
    )

    private fun sendPlaybackState(
        track: Track?,
        isPlaying: Boolean,
        positionMs: Long,
        durationMs: Long,
        urgent: Boolean,
    ) {
        /**
         * The caller does not wait. Each snapshot is put independently, and exceptions, including
         * a failed put, are caught and ignored.
         */
        scope.launch(Dispatchers.IO) {
            try {
                val putDataMapReq = PutDataMapRequest.create(PATH_PLAYBACK_STATE).apply {
                    dataMap.putString("title", track?.title ?: "Nessun brano")
                    dataMap.putString("artist", track?.artist ?: "TeleTune")
                    dataMap.putBoolean("isPlaying", isPlaying)
                    dataMap.putLong("positionMs", positionMs)
                    dataMap.putLong("durationMs", durationMs)
                    // URL della copertina
                    dataMap.putString("artworkUrl", track?.artworkUrl ?: "")
                    // The timestamp makes each item differ, so the Data Layer sees a change even
                    // when every other field repeats.
                    dataMap.putLong("timestamp", System.currentTimeMillis())
                }

                val dataItem = putDataMapReq.asPutDataRequest()
                // Urgent requests are delivered without the Data Layer's usual batching delay;
                // routine position ticks go unmarked.
                val finalRequest = if (urgent) dataItem.setUrgent() else dataItem

                dataClient.putDataItem(finalRequest).await()
            } catch (e: Exception) {
                // Errori di invio ignorati
            }
        }
    }

    /**
     * Sincronizza la lista delle tracce con il dispositivo Wear.
     * Limita i brani a SYNCED_TRACKS_LIMIT.
     */
    fun syncTrackList(tracks: List<Track>) {
        scope.launch(Dispatchers.IO) {
            try {
                val putDataMapReq = PutDataMapRequest.create(PATH_TRACKS).apply {
                    val titles = ArrayList<String?>()
                    val artists = ArrayList<String?>()
                    val ids = ArrayList<String?>()
                    val offlineFlags = ArrayList<Int>()

                    // The list is cut to the first 30 tracks, and shorter lists pass unchanged.
                    // lastSyncedTracks is set before the put, so it changes even when sending
                    // fails.
                    val limitedTracks = tracks.take(SYNCED_TRACKS_LIMIT)
                    lastSyncedTracks = limitedTracks

                    for (track in limitedTracks) {
                        titles.add(track.title)
                        artists.add(track.artist ?: "Sconosciuto")
                        ids.add(track.localId)
                        // Offline availability is encoded as 1 or 0 in an integer list,
                        // index-aligned with titles, artists and ids.
                        offlineFlags.add(if (track.isAvailableOffline(storeRoot)) 1 else 0)
                    }

                    dataMap.putStringArrayList("titles", titles)
                    dataMap.putStringArrayList("artists", artists)
                    dataMap.putStringArrayList("ids", ids)
                    dataMap.putIntegerArrayList("offlineFlags", offlineFlags)
                    dataMap.putLong("timestamp", System.currentTimeMillis())
                }

                // The track list is always sent urgent.
                val finalRequest = putDataMapReq.asPutDataRequest().setUrgent()
                dataClient.putDataItem(finalRequest).await()
            } catch (e: Exception) {
            }
        }
    }
}
