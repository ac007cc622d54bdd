/*
 * Hands the offline tracks to setQueue starting at index 0.
 */
package xyz.ixberix.teletune.player

import xyz.ixberix.teletune.domain.Track

internal fun AudioPlayer.nextOffline(offline: List<Track>) {
    setQueue(offline, 0)
}
