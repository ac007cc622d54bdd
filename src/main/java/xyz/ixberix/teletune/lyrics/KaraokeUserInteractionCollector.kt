/*
 * Follows drag gestures from an interaction flow: a drag start sets isUserInteracting at once,
 * while a stop or cancel clears it after a pause; other interactions are ignored
 */
package xyz.ixberix.teletune.lyrics

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class KaraokeUserInteractionCollector(
    private val isUserInteracting: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        when (value) {
            is DragInteraction.Start -> {
                isUserInteracting.value = true
            }
            is DragInteraction.Stop,
            is DragInteraction.Cancel -> {
                // Wait a moment after the drag ends before following playback again
                delay(3000L)
                // Runs only if the delay completes, so cancelling collection mid-wait leaves the
                // flag true
                isUserInteracting.value = false
            }
        }
    }
}
