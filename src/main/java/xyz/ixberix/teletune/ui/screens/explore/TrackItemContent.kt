/*
 * Renders one track of a lazy list as a TrackRow, picking it by index and binding each row action
 * to a constructor callback with that track. Play and play-now both call onPlayOrDownloadTrack,
 * and the two enqueue actions also show a short toast. The delete action only sets the shared
 * trackToDeleteFromCatalog holder to this row's track.
 */
package xyz.ixberix.teletune.ui.screens.explore

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import xyz.ixberix.teletune.ui.components.TrackRow
import xyz.ixberix.teletune.ui.components.TrackUiModel

class TrackItemContent(
    private val items: List<TrackUiModel>,
    private val onPlayOrDownloadTrack: (TrackUiModel) -> Unit,
    private val onEnqueueNext: (TrackUiModel) -> Unit,
    private val context: Context,
    private val onEnqueueLast: (TrackUiModel) -> Unit,
    private val onAddToPlaylist: (TrackUiModel) -> Unit,
    private val onDownloadTrack: (TrackUiModel) -> Unit,
    private val trackToDeleteFromCatalog: MutableState<TrackUiModel?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        val track = item.domainTrack
        // Only tracks stored offline can be removed from the catalog
        val onDeleteFromCatalog: (() -> Unit)? =
            if (track.availableOffline) {
                {
                    // The holder gets the UI model, not the domain track, so readers of it receive
                    // a TrackUiModel.
                    trackToDeleteFromCatalog.value = item
                }
            } else {
                null
            }
        TrackRow(
            track = item,
            onPlay = { onPlayOrDownloadTrack(item) },
            onPlayNow = { onPlayOrDownloadTrack(item) },
            onEnqueueNext = {
                onEnqueueNext(item)
                Toast.makeText(context, "Added to queue", Toast.LENGTH_SHORT).show()
            },
            onEnqueueLast = {
                onEnqueueLast(item)
                Toast.makeText(context, "Added to queue", Toast.LENGTH_SHORT).show()
            },
            onAddToPlaylist = { onAddToPlaylist(item) },
            onDownload = { onDownloadTrack(item) },
            onDeleteFromCatalog = onDeleteFromCatalog,
        )
    }
}
