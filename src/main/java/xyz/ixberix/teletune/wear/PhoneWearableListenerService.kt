/*
 * Receives commands from a paired wearable and drives the shared audio player; messages on any
 * path other than the command path go to the superclass. "PLAY_ID:" and "PLAY_INDEX:" payloads
 * pick a track on an IO coroutine from the last synced list, or from offline library tracks when
 * that list is empty. The track's file is checked on disk before playback is posted to the main
 * looper. Every other payload is posted to the main looper as a simple transport command. Player
 * access therefore happens only through mainHandler, and ioScope lives until onDestroy cancels it.
 */
package xyz.ixberix.teletune.wear

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import xyz.ixberix.teletune.data.DatabaseProvider
import xyz.ixberix.teletune.data.PrivateAudioStore
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.data.offlineStoreRoot
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.domain.isAvailableOffline
import xyz.ixberix.teletune.player.AudioPlayerHolder

class PhoneWearableListenerService : WearableListenerService() {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed lookup from cancelling the other launched commands.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onDestroy() {
        ioScope.cancel()
        super.onDestroy()
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        if (messageEvent.path != PhoneWearableSyncManager.PATH_COMMAND) {
            super.onMessageReceived(messageEvent)
            return
        }
        val payload = String(messageEvent.data, Charsets.UTF_8)
        when {
            payload.startsWith("PLAY_ID:") -> {
                val localId = payload.removePrefix("PLAY_ID:")
                ioScope.launch {
                    // Matches on the exact text after the prefix and takes the first track with
                    // that localId.
                    playFromSyncedList { tracks -> tracks.find { it.localId == localId } }
                }
            }
            payload.startsWith("PLAY_INDEX:") -> {
                // "PLAY_INDEX:3" gives index 3, while "PLAY_INDEX:x" gives null and the message is
                // dropped.
                val index = payload.removePrefix("PLAY_INDEX:").toIntOrNull()
                    ?: return
                ioScope.launch {
                    playFromSyncedList { tracks -> tracks.getOrNull(index) }
                }
            }
            else -> mainHandler.post { handleSimpleCommand(payload) }
        }
    }

    /**
     * PLAY and PAUSE check isPlaying first, so a repeated PLAY does not pause playback.
     * Unrecognized strings match no branch and do nothing.
     */
    private fun handleSimpleCommand(command: String) {
        val player = AudioPlayerHolder.instance ?: AudioPlayerHolder.getOrCreate(applicationContext)
        when (command) {
            "PLAY" -> if (!player.isPlaying.value) player.togglePlayPause()
            "PAUSE" -> if (player.isPlaying.value) player.togglePlayPause()
            "PREVIOUS" -> player.previous()
            "NEXT" -> player.next()
            "TOGGLE_SHUFFLE" -> player.toggleShuffle()
            "TOGGLE_REPEAT" -> player.toggleRepeat()
            "TOGGLE_PLAY_PAUSE" -> player.togglePlayPause()
        }
    }

    /**
     * The fallback keeps only the first SYNCED_TRACKS_LIMIT offline tracks, so a PLAY_INDEX at or
     * beyond that limit finds nothing.
     */
    private suspend fun playFromSyncedList(select: (List<Track>) -> Track?) {
        // Usa la lista inviata all'ultima sincronizzazione; se è vuota, ricostruisce
        // una lista dalle tracce offline della libreria.
        val tracks = PhoneWearableSyncManager.lastSyncedTracks.ifEmpty {
            try {
                RoomMusicLibrary(
                    DatabaseProvider.get(applicationContext),
                    PrivateAudioStore(applicationContext)
                )
                    .observeOfflineTracks()
                    .first()
                    .take(PhoneWearableSyncManager.SYNCED_TRACKS_LIMIT)
            } catch (e: Exception) {
                // A read failure yields an empty list, so select returns null and the not-found
                // warning below is logged.
                Log.w(TAG, "Impossibile leggere la libreria per il comando dall'orologio", e)
                emptyList()
            }
        }
        val track = select(tracks)
        if (track == null) {
            Log.w(TAG, "Traccia richiesta dall'orologio non trovata nella lista sincronizzata")
            return
        }
        // Skips tracks whose audio file is missing under the offline store root, so the player is
        // never handed a track it cannot open.
        if (!track.isAvailableOffline(offlineStoreRoot(applicationContext))) {
            Log.w(TAG, "Traccia richiesta dall'orologio senza file su disco: ${track.localId}")
            return
        }
        // The whole list is passed along with the track, so next and previous move within the same
        // list the watch chose from.
        mainHandler.post {
            val player = AudioPlayerHolder.instance
                ?: AudioPlayerHolder.getOrCreate(applicationContext)
            player.play(track, tracks)
        }
    }

    private companion object {
        const val TAG = "PhoneWearListener"
    }
}
