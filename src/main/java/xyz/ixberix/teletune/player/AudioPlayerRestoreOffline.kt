/*
 * Fills the playlist and current track from offline tracks only where they are empty, then
 * refreshes the queue state.
 */
package xyz.ixberix.teletune.player

import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.widget.TeleTuneWidgetProvider

internal fun AudioPlayer.restoreOffline(offline: List<Track>) {
    if (_playlist.value.isEmpty()) _playlist.value = offline
    // With no current track, the list must be non-empty because first() throws otherwise.
    if (_currentTrack.value == null) {
        _currentTrack.value = offline.first()
        prepareExoPlayerMediaItem(offline.first())
        TeleTuneWidgetProvider.updateAllWidgets(context, offline.first(), false)
    }
    updateQueueState()
}
