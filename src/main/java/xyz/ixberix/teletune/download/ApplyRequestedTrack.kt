package xyz.ixberix.teletune.download

import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.domain.isSameTrackAs
import xyz.ixberix.teletune.player.AudioPlayer
import xyz.ixberix.teletune.player.queueWithTrackSaved

/**
 * Applica al player la traccia salvata [saved] corrispondente alla richiesta [requested].
 *
 * - Nessuna traccia salvata + [requested] ancora in loading → annulla caricamento
 *   (delega a [AudioPlayer.cancelLoading]).
 * - Traccia salvata + [requested] ancora in loading → la inserisce nella coda (o la accoda)
 *   e avvia la riproduzione.
 * - Traccia salvata + traccia in loading cambiata → solo sostituzione in coda (senza riprodurre).
 */
internal fun applyRequestedTrack(
    requested: Track,
    player: AudioPlayer,
    saved: Track?,
) {
    val loading = player.loadingTrack.value
    // Play or cancel only while the player is still loading this request; a newer request wins.
    val stillLoading = requested.isSameTrackAs(loading)
    if (saved == null) {
        if (stillLoading) player.cancelLoading(requested)
    } else if (stillLoading) {
        val current = player.playlist.value
        // When queueWithTrackSaved returns null, saved is appended to the end of the current
        // queue.
        val newQueue = queueWithTrackSaved(current, saved) ?: (current + saved)
        player.play(saved, newQueue)
        player.updateTrackMetadata(saved)
    } else {
        // The player moved on to another track, so only the queue entry is updated and playback
        // continues.
        player.replaceQueueTrack(saved)
    }
}
