/*
 * Shows a rounded mini player bar that slides and fades in when a state is given and slides out
 * when it turns null, keeping the last state on screen during the exit. A vertical drag, wired
 * only when a dismiss callback exists, moves the bar down through one shared Animatable offset
 * that also drives its fading. Letting go past a threshold slides it away and calls the dismiss
 * callback; otherwise it springs back. A tap opens the full player only while the bar sits near
 * its rest position.
 */
package xyz.ixberix.teletune.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun ModernMiniPlayer(
    state: MiniPlayerUiState?,
    onOpenFullPlayer: () -> Unit,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onDismiss: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    progressProvider: (() -> Float)? = null,
) {
    val scope = rememberCoroutineScope()
    // Downward drag distance in pixels, read by the offset, the alpha and the click handler, and
    // written only by the drag callbacks and the track-change reset.
    val dragOffsetY = remember { Animatable(0f) }
    val density = LocalDensity.current
    // At density 2.0 this is 72px, so the alpha divisor below is 180px: alpha is 0.6 at the
    // threshold and reaches its 0.15 floor at 153px.
    val dismissThresholdPx = with(density) { 36.dp.toPx() }

    // The last state shown, so the bar keeps its content while it slides out.
    val lastState = remember { mutableStateOf(state) }
    // Written during composition, so when state becomes null the exit animation still has content
    // to draw.
    if (state != null) lastState.value = state

    AnimatedVisibility(
        visible = state != null,
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
    ) {
        // Narrows state to non-null for the body below; while sliding out it is the last one shown.
        val state = lastState.value ?: return@AnimatedVisibility

        // Snaps the offset back when the title or artist changes, so a new track does not start
        // out displaced or faded.
        LaunchedEffect(state.title, state.artist) {
            dragOffsetY.snapTo(0f)
        }

        val baseModifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .offset { IntOffset(0, dragOffsetY.value.roundToInt().coerceAtLeast(0)) }
            .alpha((1f - dragOffsetY.value / (dismissThresholdPx * 2.5f)).coerceIn(0.15f, 1f))

        val draggableModifier = if (onDismiss != null) {
            baseModifier
                .draggable(
                    state = rememberDraggableState { delta ->
                        scope.launch {
                            // Each delta is applied in its own coroutine, clamped at zero, so
                            // dragging upward stops at the rest position.
                            val newValue = (dragOffsetY.value + delta).coerceAtLeast(0f)
                            dragOffsetY.snapTo(newValue)
                        }
                    },
                    orientation = Orientation.Vertical,
                    onDragStopped = {
                        if (dragOffsetY.value > dismissThresholdPx) {
                            // Past the threshold the bar first slides 600px down over 200ms, and
                            // only then is the dismiss callback invoked.
                            dragOffsetY.animateTo(
                                targetValue = 600f,
                                animationSpec = tween(durationMillis = 200),
                            )
                            onDismiss()
                            // Resets the offset after dismissal, so the bar starts in place the
                            // next time a state is shown.
                            dragOffsetY.snapTo(0f)
                        } else {
                            // A release at or below the threshold springs the bar back to zero.
                            dragOffsetY.animateTo(
                                targetValue = 0f,
                                animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
                            )
                        }
                    },
                )
        } else {
            baseModifier
        }

        val finalModifier = draggableModifier
            .clickable(
                role = Role.Button,
                onClickLabel = "Apri player a schermo intero",
            ) {
                // Ignore taps that end a drag gesture
                if (dragOffsetY.value < 10f) onOpenFullPlayer()
            }

        Surface(
            modifier = finalModifier,
            shape = RoundedCornerShape(20.dp),
            tonalElevation = 1.dp,
            shadowElevation = 2.dp,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            // Receives the non-null state narrowed above, which during the exit is the last one
            // shown.
            MiniPlayerContent(
                progressProvider = progressProvider,
                state = state,
                onPrevious = onPrevious,
                onPlayPause = onPlayPause,
                onNext = onNext,
            )
        }
    }
}
