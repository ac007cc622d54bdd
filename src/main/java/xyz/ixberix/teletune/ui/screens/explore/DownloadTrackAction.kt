/*
 * Binds a track to a download callback as a no-argument function that passes the track unchanged.
 */
package xyz.ixberix.teletune.ui.screens.explore

import xyz.ixberix.teletune.ui.components.TrackUiModel

internal class DownloadTrackAction(
    private val onDownloadTrack: (TrackUiModel) -> Unit,
    private val track: TrackUiModel
) : () -> Unit {
    override fun invoke() {
        onDownloadTrack(track)
    }
}
