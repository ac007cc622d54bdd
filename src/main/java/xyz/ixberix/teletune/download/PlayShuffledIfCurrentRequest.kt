package xyz.ixberix.teletune.download

import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.player.AudioPlayer

/**
 * Equivalente di [playIfCurrentRequest] ma per la riproduzione casuale: invece
 * di [AudioPlayer.play] chiama [AudioPlayer.playShuffled].
 */
internal fun TrackDownloadCoordinator.playShuffledIfCurrentRequest(
    seq: Int,
    cached: Boolean,
    player: AudioPlayer,
    tracks: List<Track>,
    initial: Track,
) {
    // Same stale-request check as playIfCurrentRequest: an outdated seq does nothing.
    if (seq == playRequestSeq.get()) {
        if (cached) {
            player.playShuffled(tracks, initial)
        } else {
            // Not cached: only network consent is granted.
            networkAllowsDownload(true)
        }
    }
}
