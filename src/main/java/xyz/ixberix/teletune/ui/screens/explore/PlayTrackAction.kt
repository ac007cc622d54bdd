/*
 * Invoking this passes the captured track to the play-or-download callback it was built with.
 */
package xyz.ixberix.teletune.ui.screens.explore

import xyz.ixberix.teletune.ui.components.TrackUiModel

internal class PlayTrackAction(
    private val onPlayOrDownloadTrack: (TrackUiModel) -> Unit,
    private val track: TrackUiModel
) : () -> Unit {
    override fun invoke() {
        onPlayOrDownloadTrack(track)
    }
}
