/*
 * Attaches drag-to-reorder to a queue row through four handler objects that share two mutable
 * states: the dragged track id and the accumulated vertical offset. Drag start marks this row's
 * track. Each move adds to the offset and may shift the track one slot at a time. End and cancel
 * clear both states. The queue index, list and callback come in as State, so handlers read current
 * values on every event.
 */
package xyz.ixberix.teletune.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.ui.AppHaptics

/** Wire the drag-to-reorder gesture on a queue row. */
internal suspend fun PointerInputScope.detectPlaybackQueueDrag(
    track: Track,
    haptics: AppHaptics,
    draggedTrackId: MutableState<String?>,
    dragOffsetY: MutableFloatState,
    itemHeightPx: Float,
    currentQueueIndex: State<Int>,
    currentUpcomingList: State<List<Track>>,
    onMoveTrackIndexUpdated: State<(Int, Int) -> Unit>
) {
    detectDragGestures(
        onDragStart = PlaybackQueueDragStartAction(track, haptics, draggedTrackId, dragOffsetY),
        onDragEnd = PlaybackQueueDragEndAction(draggedTrackId, dragOffsetY),
        onDragCancel = PlaybackQueueDragCancelAction(draggedTrackId, dragOffsetY),
        onDrag = PlaybackQueueDragMoveAction(
            itemHeightPx = itemHeightPx,
            haptics = haptics,
            dragOffsetY = dragOffsetY,
            draggedTrackId = draggedTrackId,
            currentQueueIndex = currentQueueIndex,
            currentUpcomingList = currentUpcomingList,
            onMoveTrackIndexUpdated = onMoveTrackIndexUpdated
        )
    )
}
