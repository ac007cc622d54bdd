package xyz.ixberix.teletune.download

import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.player.AudioPlayer

/**
 * Agisce solo se [seq] è ancora l'ultimo token di [TrackDownloadCoordinator.playRequestSeq].
 * Se la traccia è già disponibile ([cached] = true) avvia la riproduzione di [track] con
 * [activeQueue]; altrimenti concede il consenso alla rete con
 * [TrackDownloadCoordinator.networkAllowsDownload]`(true)`.
 */
internal fun TrackDownloadCoordinator.playIfCurrentRequest(
    seq: Int,
    cached: Boolean,
    player: AudioPlayer,
    track: Track,
    activeQueue: List<Track>,
) {
    // A different seq means a newer request replaced this one; then nothing happens, neither
    // playback nor network consent.
    if (seq == playRequestSeq.get()) {
        if (cached) {
            player.play(track, activeQueue)
        } else {
            // Not cached: playback is not started here, only network consent is granted.
            networkAllowsDownload(true)
        }
    }
}
