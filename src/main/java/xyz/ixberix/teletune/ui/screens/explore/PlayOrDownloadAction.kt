/*
 * Binds a track to the play-or-download callback as a no-argument function, passing the track
 * unchanged.
 */
package xyz.ixberix.teletune.ui.screens.explore

import xyz.ixberix.teletune.ui.components.TrackUiModel

internal class PlayOrDownloadAction(
    private val onPlayOrDownloadTrack: (TrackUiModel) -> Unit,
    private val track: TrackUiModel
) : () -> Unit {
    override fun invoke() {
        onPlayOrDownloadTrack(track)
    }
}
