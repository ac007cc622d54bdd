/*
 * Renders one row of the upcoming-tracks lazy list. Each row supports long-press drag reordering,
 * swipe-to-dismiss removal and tap-to-play. Drag state lives in `draggedTrackId` and
 * `dragOffsetY`, which all rows share. The row whose track id matches `draggedTrackId` is lifted
 * and shifted by `DragOffsetModifierLambda`. Whenever the offset passes three quarters of a row
 * height, the move callback runs and the offset is pulled back by one row. Swipe and tap handlers
 * read the live `State` values, so they see the queue as it is when the gesture happens, not as it
 * was at composition.
 */
package xyz.ixberix.teletune.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.ui.AppHaptics

class ItemContentLambda(
    private val items: List<Track>,
    private val currentIdx: Int,
    private val haptics: AppHaptics,
    private val currentQueueIndex: State<Int>,
    private val itemHeightPx: Float,
    private val currentUpcomingList: State<List<Track>>,
    private val onMoveTrackIndexUpdated: State<((Int, Int) -> Unit)?>,
    private val onRemoveTrackIndexUpdated: State<((Int) -> Unit)?>,
    private val draggedTrackId: MutableState<String?>,
    private val dragOffsetY: MutableFloatState,
    private val onPlayTrackIndex: (Int) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // `items[index]` throws if the list handed in at construction is shorter than the index.
        // For example, with `currentIdx` 3 and `index` 0, `actualQueueIndex` is 4; a negative
        // `currentIdx` leaves the index unchanged.
        val track = items[index]
        // Upcoming items start right after the current track in the full queue.
        val actualQueueIndex = if (currentIdx >= 0) currentIdx + 1 + index else index
        // Rows are matched by `localId` rather than position, so the dragged row keeps its state
        // while the list reorders under it.
        val isDragging = draggedTrackId.value == track.localId
        val modifier = Modifier
            .then(
                if (isDragging) {
                    // A z-index of 10 draws the dragged row over its neighbours. `remember` keeps
                    // one offset lambda, which reads `dragOffsetY` each time it runs.
                    Modifier
                        .zIndex(10f)
                        .offset(remember { DragOffsetModifierLambda(dragOffsetY) })
                } else {
                    // Only rows that are not being dragged animate placement changes; the dragged
                    // row follows the finger instead.
                    with(itemScope) { Modifier.zIndex(0f).animateItem() }
                }
            )

        // Keyed on `localId`, so the gesture detector restarts only when this slot shows a
        // different track. The handlers read the `State` values because this coroutine outlives
        // recompositions.
        val dragModifier = Modifier.pointerInput(track.localId) {
            detectDragGesturesAfterLongPress(
                onDragStart = {
                    draggedTrackId.value = track.localId
                    dragOffsetY.floatValue = 0f
                    haptics.dragStart()
                },
                onDragEnd = {
                    draggedTrackId.value = null
                    dragOffsetY.floatValue = 0f
                    haptics.confirm()
                },
                onDragCancel = {
                    draggedTrackId.value = null
                    dragOffsetY.floatValue = 0f
                },
                onDrag = { change, dragAmount ->
                    change.consume()
                    dragOffsetY.floatValue += dragAmount.y
                    val currentIdxInQueue = currentQueueIndex.value
                    val currentList = currentUpcomingList.value
                    // The dragged row's place among the upcoming tracks, and its index in the queue.
                    val draggedIdx = currentList.indexOfFirst { it.localId == track.localId }
                    val fromIndex = if (currentIdxInQueue >= 0) currentIdxInQueue + 1 + draggedIdx else draggedIdx
                    val thresholdPx = itemHeightPx * 0.75f
                    if (dragOffsetY.floatValue > thresholdPx && draggedIdx != -1 && draggedIdx < currentList.lastIndex) {
                        // Example: with `itemHeightPx` 100 the threshold is 75. An offset of 80
                        // moves the track down one place and leaves an offset of -20, so the row
                        // stays under the finger after the list shifts. The track never moves
                        // below the last row.
                        dragOffsetY.floatValue -= itemHeightPx
                        onMoveTrackIndexUpdated.value?.invoke(fromIndex, fromIndex + 1)
                    } else if (dragOffsetY.floatValue < -thresholdPx && draggedIdx > 0) {
                        // This is the mirror case. `draggedIdx > 0` stops a move above the first
                        // row, and it also rejects -1 when the track is not found.
                        dragOffsetY.floatValue += itemHeightPx
                        onMoveTrackIndexUpdated.value?.invoke(fromIndex, fromIndex - 1)
                    }
                }
            )
        }

        // Returning false keeps the row settled; only true lets the dismiss complete.
        val dismissState = rememberSwipeToDismissBoxState(
            confirmValueChange = { value ->
                val isInQueue = currentUpcomingList.value.any { it.localId == track.localId }
                if (value != SwipeToDismissBoxValue.Settled && isInQueue) {
                    val currentIdxInQueue = currentQueueIndex.value
                    // For example, with current queue index 2, the swipe is refused for the track
                    // at upcoming index 3.
                    val currentIdxInUpcoming = currentIdxInQueue + 1
                    val idx = currentUpcomingList.value.indexOfFirst { it.localId == track.localId }
                    if (idx >= 0 && idx != currentIdxInUpcoming) {
                        // `true` is returned even if the remove callback is null.
                        haptics.drop()
                        onRemoveTrackIndexUpdated.value?.invoke(idx)
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
        )

        // Both swipe directions are turned off while the row is dragged, so horizontal dismissal
        // cannot compete with the vertical drag.
        SwipeToDismissBox(
            state = dismissState,
            backgroundContent = {
                val direction = dismissState.dismissDirection
                val color by animateColorAsState(
                    targetValue = when (dismissState.targetValue) {
                        // The colour animates to `errorContainer` once the swipe targets a
                        // dismissed value, and back to `surface` otherwise.
                        SwipeToDismissBoxValue.EndToStart,
                        SwipeToDismissBoxValue.StartToEnd ->
                            MaterialTheme.colorScheme.errorContainer
                        else -> MaterialTheme.colorScheme.surface
                    },
                    label = "swipe_bg_color"
                )
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(color)
                        .padding(horizontal = 24.dp),
                    contentAlignment = when (direction) {
                        // The icon sits on the side that the swipe uncovers.
                        SwipeToDismissBoxValue.EndToStart ->
                            Alignment.CenterEnd
                        SwipeToDismissBoxValue.StartToEnd ->
                            Alignment.CenterStart
                        else -> Alignment.Center
                    }
                ) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = "Rimuovi dalla coda",
                        tint = MaterialTheme.colorScheme.onErrorContainer
                    )
                }
            },
            modifier = modifier,
            enableDismissFromStartToEnd = !isDragging,
            enableDismissFromEndToStart = !isDragging,
            content = {
                UpcomingTrackRow(
                    track = track,
                    queueIndex = actualQueueIndex,
                    isDragging = isDragging,
                    onPlay = {
                        val currentIdxInQueue = currentQueueIndex.value
                        val currentIdxInUpcoming = currentIdxInQueue + 1
                        if (index != currentIdxInUpcoming) {
                            // The same index rule as removal applies: a row whose index equals
                            // current queue index + 1 does not start playback.
                            onPlayTrackIndex(index)
                        }
                    },
                    modifier = dragModifier
                )
            }
        )
    }
}
