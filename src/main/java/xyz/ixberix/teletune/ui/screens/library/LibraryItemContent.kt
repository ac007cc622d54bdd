package xyz.ixberix.teletune.ui.screens.library

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.ui.components.TrackRow
import xyz.ixberix.teletune.ui.components.TrackUiModel

// Renders one library track row with its play, enqueue, playlist and delete actions.
private class LibraryItemContent(
    private val items: List<TrackUiModel>,
    private val onPlayTrack: (Track) -> Unit,
    private val onEnqueueNext: (Track) -> Unit,
    private val context: Context,
    private val onEnqueueLast: (Track) -> Unit,
    private val onAddToPlaylist: (Track) -> Unit,
    private val trackToDelete: MutableState<TrackUiModel?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within items, so the lazy list's item count has to match this list.
        val model = items[index]
        // Delete only stores the model in trackToDelete; the deletion itself happens wherever that
        // state is observed. Both play callbacks start the same track.
        TrackRow(
            model = model,
            onPlay = { onPlayTrack(model.domainTrack) },
            onPlayOther = { onPlayTrack(model.domainTrack) },
            onEnqueueNext = { onEnqueueNext(model.domainTrack) },
            onEnqueueLast = { onEnqueueLast(model.domainTrack) },
            onAddToPlaylist = { onAddToPlaylist(model.domainTrack) },
            onDeleteMetadata = { trackToDelete.value = model },
        )
    }
}
