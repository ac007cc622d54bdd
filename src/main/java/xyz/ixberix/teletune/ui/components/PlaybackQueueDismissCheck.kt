/*
 * Decides whether a swipe on a queue row may finish. Only horizontal swipes in either direction
 * are accepted. If the row's track is still among the upcoming tracks, it is removed by its
 * absolute queue index, which is worked out from the list and queue index as they stand at swipe
 * time.
 */
package xyz.ixberix.teletune.ui.components

import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.State

import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.ui.AppHaptics

/** Swipe-to-dismiss confirm predicate. */
internal class PlaybackQueueDismissCheck(
    private val haptics: AppHaptics,
    private val currentUpcomingList: State<List<Track>>,
    private val track: Track,
    private val currentQueueIndex: State<Int>,
    private val onRemoveTrackIndexUpdated: State<(Int) -> Unit>
) : (SwipeToDismissBoxValue) -> Boolean {

    override fun invoke(dismissValue: SwipeToDismissBoxValue): Boolean {
        if (dismissValue != SwipeToDismissBoxValue.EndToStart &&
            dismissValue != SwipeToDismissBoxValue.StartToEnd
        ) {
            return false
        }

        val upcomingTracks = currentUpcomingList.value
        val trackLocalIdx = upcomingTracks.indexOfFirst { it.localId == track.localId }
        if (trackLocalIdx != -1) {
            val currentIdx = currentQueueIndex.value
            // Upcoming tracks follow the current one, so with current index 3 and local index 0
            // the track sits at 4. A negative current index means the local index is used as it
            // is.
            val actualTrackIndex = if (currentIdx < 0) trackLocalIdx else (currentIdx + 1 + trackLocalIdx)
            haptics.tap()
            onRemoveTrackIndexUpdated.value(actualTrackIndex)
        }
        // True is returned even when the track is no longer found, so the swipe still settles as
        // dismissed.
        return true
    }
}
