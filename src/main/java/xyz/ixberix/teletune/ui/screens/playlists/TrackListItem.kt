/*
 * Renders one track row of a lazy list. It reads the row's model by index and derives the
 * current-track and playing flags plus a highlight colour from it. Everything is then wrapped in a
 * rounded, full-width Surface, and the callbacks, both track lists and the removal state holder
 * are handed unchanged to TrackRowContent.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.ui.components.TrackUiModel

// --- Individual items ---

@Composable
internal fun LazyItemScope.TrackListItem(
    tracks: List<TrackUiModel>,
    index: Int,
    onTogglePlayPause: () -> Unit,
    onPlayTrack: (Track, List<Track>) -> Unit,
    domainTracks: List<Track>,
    onMoveTrack: (Int, Int) -> Unit,
    trackToRemoveFromPlaylistDelegate: MutableState<Track?>
) {
    // The list is indexed directly, so index must lie inside tracks or this throws
    // IndexOutOfBoundsException.
    val track = tracks[index]
    val currentTrack = track.isCurrentTrack
    val isThisTrackPlaying = track.isPlaying
    val containerShape = RoundedCornerShape(16.dp)

    // Only the current track gets the primary-container background, softened to 55% alpha, and
    // every other row uses the plain surface container.
    val containerColor = if (currentTrack) {
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f)
    } else {
        MaterialTheme.colorScheme.surfaceContainer
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = containerShape,
        color = containerColor
    ) {
        PlaylistDetailTrackRow(
            isThisTrackPlaying = isThisTrackPlaying,
            isCurrentTrack = currentTrack,
            onTogglePlayPause = onTogglePlayPause,
            onPlayTrack = onPlayTrack,
            trackUi = track,
            domainTracks = domainTracks,
            index = index,
            onMoveTrack = onMoveTrack,
            tracks = tracks,
            trackToRemoveFromPlaylist = trackToRemoveFromPlaylistDelegate
        )
    }
}
