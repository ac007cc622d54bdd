/*
 * Builds one queue row's composable content. It shows a one-based number and passes play and
 * remove actions to QueueTrackRow. Play uses the absolute playlist index fixed when the object was
 * built. Remove looks up the track in the latest upcoming list at tap time, so it still finds the
 * right position after the queue is reordered.
 */
package xyz.ixberix.teletune.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.ui.AppHaptics

/** Swipe row content that remembers the play and remove actions of a queue track. */
internal class PlaybackQueueRowContent(
    private val index: Int,
    private val track: Track,
    private val onPlayTrackIndex: (Int) -> Unit,
    private val actualPlaylistIndex: Int,
    private val currentUpcomingList: State<List<Track>>,
    private val currentQueueIndex: State<Int>,
    private val haptics: AppHaptics,
    private val onRemoveTrackIndexUpdated: State<(Int) -> Unit>,
    private val dragHandleModifier: Modifier,
    private val isBeingDragged: Boolean
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The lambda is remembered and is only rebuilt when the callback or the playlist index
        // changes.
        val onPlay = remember(onPlayTrackIndex, actualPlaylistIndex) {
            { onPlayTrackIndex(actualPlaylistIndex) }
        }
        val onRemove = remember(currentUpcomingList, track, currentQueueIndex, haptics, onRemoveTrackIndexUpdated) {
            {
                // The local index is shifted past the current track, or used directly when the
                // current index is negative. A track already gone from the list causes nothing to
                // happen.
                val trackLocalIdx = currentUpcomingList.value.indexOfFirst { it.localId == track.localId }
                if (trackLocalIdx != -1) {
                    val currentIdx = currentQueueIndex.value
                    val actualTrackIndex = if (currentIdx < 0) trackLocalIdx else (currentIdx + 1 + trackLocalIdx)
                    haptics.tap()
                    onRemoveTrackIndexUpdated.value(actualTrackIndex)
                }
            }
        }

        // Adding one to the index gives the one-based number shown in the row.
        QueueTrackRow(
            index + 1,
            track,
            onPlay,
            onRemove,
            dragHandleModifier,
            isBeingDragged
        )
    }
}
