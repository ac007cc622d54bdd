/*
 * Replaces the playlist with the offline tracks and plays the first one.
 */
package xyz.ixberix.teletune.player

import xyz.ixberix.teletune.domain.Track

internal fun AudioPlayer.resumeOffline(offline: List<Track>) {
    _playlist.value = offline
    play(offline.first())
}
