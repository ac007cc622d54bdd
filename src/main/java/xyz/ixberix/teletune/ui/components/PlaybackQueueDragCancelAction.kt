/*
 * Runs when the drag gesture is cancelled: it clears the dragged track id and resets the shared
 * vertical offset to zero.
 */
package xyz.ixberix.teletune.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** Drag cancel action. */
internal class PlaybackQueueDragCancelAction(
    private val draggedTrackId: MutableState<String?>,
    private val dragOffsetY: MutableFloatState
) : () -> Unit {

    override fun invoke() {
        draggedTrackId.value = null
        dragOffsetY.floatValue = 0f
    }
}
