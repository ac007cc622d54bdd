/*
 * Runs when the finger lifts: it clears the drag state, because all moves were already applied
 * while dragging.
 */
package xyz.ixberix.teletune.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** Drag end action. */
internal class PlaybackQueueDragEndAction(
    private val draggedTrackId: MutableState<String?>,
    private val dragOffsetY: MutableFloatState
) : () -> Unit {

    override fun invoke() {
        draggedTrackId.value = null
        dragOffsetY.floatValue = 0f
    }
}
