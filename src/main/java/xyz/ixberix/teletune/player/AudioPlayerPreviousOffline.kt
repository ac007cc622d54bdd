/*
 * Hands the offline tracks to setQueue at the last index; an empty list gives -1.
 */
package xyz.ixberix.teletune.player

import xyz.ixberix.teletune.domain.Track

internal fun AudioPlayer.previousOffline(offline: List<Track>) {
    setQueue(offline, offline.size - 1)
}
