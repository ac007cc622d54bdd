/*
 * Renders one row of a playlist's track list. It is an object implementing a composable lambda
 * over LazyItemScope that takes an Int, which matches the itemContent signature of
 * LazyListScope.items(count). The index selects a TrackUiModel that drives the row's highlight.
 * PlaylistDetailItemContent receives both the UI list and the domain Track list, along with the
 * playback and move callbacks. Removal does not happen here: the shared MutableState is passed
 * down so the inner content can record which track is pending removal.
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

private class PlaylistDetailTrackItem(
    private val tracks: List<TrackUiModel>,
    private val onTogglePlayPause: () -> Unit,
    private val onPlayTrack: (Track, List<Track>) -> Unit,
    private val domainTracks: List<Track>,
    private val onMoveTrack: (Int, Int) -> Unit,
    private val trackToRemoveFromPlaylist: MutableState<Track?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        // index must lie within tracks, or this line throws IndexOutOfBoundsException, so the lazy
        // list's item count has to match tracks.size.
        val track = tracks[index]
        val isCurrent = track.isCurrentTrack
        val isPlaying = track.isPlaying

        // The current track is drawn on primaryContainer at 55% alpha and every other row on
        // surfaceContainer. The check uses isCurrentTrack rather than isPlaying, so a paused
        // current track stays highlighted.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = if (isCurrent) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f)
            else MaterialTheme.colorScheme.surfaceContainer,
            content = PlaylistDetailItemContent(
                isPlaying = isPlaying,
                currentTrack = isCurrent,
                onTogglePlayPause = onTogglePlayPause,
                onPlayTrack = onPlayTrack,
                track = track,
                domainTracks = domainTracks,
                index = index,
                onMoveTrack = onMoveTrack,
                tracks = tracks,
                trackToRemoveFromPlaylist = trackToRemoveFromPlaylist
            )
        )
    }

}
