package xyz.ixberix.teletune.lyrics

/**
 * Other interactions are ignored. The 3000 ms delay suspends this collector, so a drag that starts
 * meanwhile is handled only after the flag has been cleared.
 */
internal class KaraokeUserInteractionCollector(
    private val isUserInteracting: androidx.compose.runtime.MutableState<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<androidx.compose.foundation.interaction.Interaction> {
    override suspend fun emit(value: androidx.compose.foundation.interaction.Interaction) {
        when (value) {
            is androidx.compose.foundation.interaction.DragInteraction.Start -> {
                isUserInteracting.value = true
            }
            is androidx.compose.foundation.interaction.DragInteraction.Stop,
            is androidx.compose.foundation.interaction.DragInteraction.Cancel -> {
                // Wait a moment after the drag ends before following playback again
                kotlinx.coroutines.delay(3000L)
                isUserInteracting.value = false
            }
        }
    }
}
