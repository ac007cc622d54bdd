package xyz.ixberix.teletune.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.ui.AppHaptics

/** Per-drag-event move handler — instance fields hold captured callbacks. */
internal class PlaybackQueueDragMoveAction(
    private val itemHeightPx: Float,
    private val haptics: AppHaptics,
    private val dragOffsetY: MutableFloatState,
    private val draggedTrackId: MutableState<String?>,
    private val currentQueueIndex: State<Int>,
    private val currentUpcomingList: State<List<Track>>,
    private val onMoveTrackIndexUpdated: State<(Int, Int) -> Unit>
) : (PointerInputChange, Offset) -> Unit {

    override fun invoke(change: PointerInputChange, offset: Offset) {
        // Marks the pointer change as consumed, so other handlers that check consumption skip this
        // movement.
        change.consume()
        dragOffsetY.floatValue = dragOffsetY.floatValue + offset.y

        // The offset still grows before drag start sets an id, but no move is made without one.
        val curDragId = draggedTrackId.value ?: return

        // The queue index is read once per event and reused by both loops.
        val curQueueIdx = currentQueueIndex.value

        // Handle dragging down
        while (dragOffsetY.floatValue > itemHeightPx * 0.5f) {
            val upcomingTracks = currentUpcomingList.value
            val curLocalIdx = upcomingTracks.indexOfFirst { it.localId == curDragId }
            val totalUpcoming = upcomingTracks.size
            // The list is re-read on each pass to find where the track now sits. A track that is
            // last or no longer found ends the loop. With a row height of 100 and an offset of
            // 170, two moves are made and the offset ends at -30.
            if (curLocalIdx != -1 && curLocalIdx < totalUpcoming - 1) {
                val currentIdx = curQueueIdx
                val fromA = if (currentIdx < 0) curLocalIdx else (currentIdx + 1 + curLocalIdx)
                val toA = fromA + 1

                onMoveTrackIndexUpdated.value(fromA, toA)
                // Taking off a whole row height keeps the offset relative to the track's new slot,
                // so the row keeps following the finger.
                dragOffsetY.floatValue = dragOffsetY.floatValue - itemHeightPx
                haptics.tap()
            } else {
                break
            }
        }

        // Handle dragging up
        while (dragOffsetY.floatValue < -itemHeightPx * 0.5f) {
            val upcomingTracks = currentUpcomingList.value
            val curLocalIdx = upcomingTracks.indexOfFirst { it.localId == curDragId }
            // Upward moves stop at the first upcoming slot, so the track is never moved onto or
            // before the current track.
            if (curLocalIdx != -1 && curLocalIdx > 0) {
                val currentIdx = curQueueIdx
                // The local index becomes an absolute queue index in the same way as for downward
                // moves.
                val fromA = if (currentIdx < 0) curLocalIdx else (currentIdx + 1 + curLocalIdx)
                val toA = fromA - 1

                onMoveTrackIndexUpdated.value(fromA, toA)
                dragOffsetY.floatValue = dragOffsetY.floatValue + itemHeightPx
                haptics.tap()
            } else {
                break
            }
        }
    }
}
