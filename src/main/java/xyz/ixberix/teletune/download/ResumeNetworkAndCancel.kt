package xyz.ixberix.teletune.download

import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.player.AudioPlayer

/**
 * Concede il consenso all'uso della rete per il download e annulla il caricamento di [track]
 * nel player.
 */
internal fun TrackDownloadCoordinator.resumeNetworkAndCancel(
    player: AudioPlayer,
    track: Track,
) {
    // Network consent is set before the player's pending load is dropped.
    networkAllowsDownload(true)
    player.cancelLoading(track)
}
