/*
 * Starts a drag on a row. It records this row's track id as dragged, zeroes the accumulated offset
 * from any earlier drag and gives a heavy haptic click. The touch position is ignored.
 */
package xyz.ixberix.teletune.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.ui.AppHaptics

/** Drag start action. */
internal class PlaybackQueueDragStartAction(
    private val track: Track,
    private val haptics: AppHaptics,
    private val draggedTrackId: MutableState<String?>,
    private val dragOffsetY: MutableFloatState
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        draggedTrackId.value = track.localId
        dragOffsetY.floatValue = 0f
        haptics.heavyClick()
    }
}
