/*
 * Decides what happens when a drag on the mini player is released: the player is either dismissed
 * or sprung back to its resting offset.
 */
package xyz.ixberix.teletune.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.modernMiniPlayerDragRelease(
    offsetY: Animatable<Float, AnimationVector1D>,
    dismissThresholdPx: Float,
    onDismiss: () -> Unit,
    velocity: Float,
) {
    // Either test alone dismisses, so a short drag with velocity above 400 still closes the
    // player.
    if (offsetY.value > dismissThresholdPx || velocity > 400f) {
        onDismiss()
        return
    }

    // Suspends until the spring reaches 0 or is cancelled.
    offsetY.animateTo(0f, spring())
}
