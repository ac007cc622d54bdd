/*
 * Looks up one track by index and renders it as a TrackRow, binding each row action to its
 * callback with that track; playlist adds receive the domain Track instead of the UI model.
 */
package xyz.ixberix.teletune.ui.screens.library

import android.content.Context
import androidx.compose.runtime.Composable
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.ui.components.TrackRow
import xyz.ixberix.teletune.ui.components.TrackUiModel

// Renders one library track row with its play, enqueue, playlist and delete actions.
@Composable
internal fun LibraryItemContent(
    tracks: List<TrackUiModel>,
    index: Int,
    onPlayTrack: (TrackUiModel) -> Unit,
    onRequestDeleteOfflineCopy: (TrackUiModel) -> Unit,
    onEnqueueNext: (TrackUiModel) -> Unit,
    onEnqueueLast: (TrackUiModel) -> Unit,
    onAddToPlaylist: (Track) -> Unit,
    context: Context,
) {
    // The index must lie within tracks, or this lookup throws.
    val model = tracks[index]
    // Both play actions start this same track, and the metadata delete action goes to the
    // offline-copy delete request.
    TrackRow(
        model = model,
        onPlay = { onPlayTrack(model) },
        onPlayOther = { onPlayTrack(model) },
        onEnqueueNext = { onEnqueueNext(model) },
        onEnqueueLast = { onEnqueueLast(model) },
        onAddToPlaylist = { onAddToPlaylist(model.domainTrack) },
        onDeleteMetadata = { onRequestDeleteOfflineCopy(model) },
    )
}
