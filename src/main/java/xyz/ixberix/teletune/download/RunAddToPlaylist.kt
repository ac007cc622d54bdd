package xyz.ixberix.teletune.download

import java.util.concurrent.CancellationException

import xyz.ixberix.teletune.domain.Track

/**
 * Aggiunge [track] alla playlist [playlistId].
 * Se la traccia non è già riproducibile da disco, la scarica prima quando il download è
 * consentito o quando il file è già completo nella cache TDLib; se il download non restituisce
 * una traccia si usa quella originale. Un errore durante l'aggiunta viene segnalato con
 * [TrackDownloadCoordinator.emitError] e produce `false`.
 */
internal suspend fun TrackDownloadCoordinator.runAddToPlaylist(
    track: Track,
    playlistId: String,
): Boolean {
    // A track already playable from disk is never downloaded again.
    val ready =
        if (isPlayableFromDisk(track)) {
            track
        } else if (isDownloadAllowed(false) || isCompleteInTdlibCache(track)) {
            // If the download yields null, the original track is added instead, so the add still
            // happens.
            download(track).await() ?: track
        } else {
            track
        }
    return try {
        library.addTrackToPlaylist(playlistId, ready)
        true
    } catch (e: CancellationException) {
        // Cancellation must propagate to the caller, not be reported as an add failure by the
        // generic catch.
        throw e
    } catch (e: Exception) {
        emitError("Impossibile aggiungere il brano alla playlist.")
        false
    }
}
