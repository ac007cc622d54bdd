/*
 * Binds a track to a playlist callback as a no-argument function that hands over the track's
 * domain Track.
 */
package xyz.ixberix.teletune.ui.screens.explore

import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.ui.components.TrackUiModel

internal class AddToPlaylistAction(
    private val onAddToPlaylist: (Track) -> Unit,
    private val track: TrackUiModel
) : () -> Unit {
    override fun invoke() {
        onAddToPlaylist(track.domainTrack)
    }
}
