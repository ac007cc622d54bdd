/*
 * Draws three animated Compose audio visuals on a Canvas: a seekable bar waveform, a small
 * equalizer indicator and pulsing concentric rings. Each one recomputes bar heights or ring sizes
 * every frame from values driven by an infinite transition. An animated scale eases each one
 * toward an idle look when active turns false. In the waveform, tap and drag gestures turn an x
 * position into a 0..1 fraction for onSeek, and during a drag a local progress replaces the
 * caller's value until the drag ends or is cancelled.
 */
package xyz.ixberix.teletune.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Shared palette: MemphisUiMuted fills unplayed waveform bars and MemphisUiBlack outlines played
 * ones.
 */
val MemphisUiYellow = Color(0xFFFFD12A)
val MemphisUiPink = Color(0xFFFF2A6D)
val MemphisUiBlue = Color(0xFF0F64DC)
val MemphisUiTeal = Color(0xFF05D5B8)
val MemphisUiOrange = Color(0xFFFF7700)
val MemphisUiPurple = Color(0xFF8B5CF6)
val MemphisUiBlack = Color(0xFF141414)
val MemphisUiCream = Color(0xFFFFFDF9)
val MemphisUiMuted = Color(0xFFE2DDD5)

/**
 * WaveformVisualizer cycles this list by bar index, so bar i takes colors[i % 6] here; any list
 * passed as colors must be non-empty once a bar is played.
 */
val DefaultMemphisWaveformColors = listOf(
    MemphisUiYellow,
    MemphisUiPink,
    MemphisUiTeal,
    MemphisUiBlue,
    MemphisUiPurple,
    MemphisUiOrange
)

/**
 * Bars at or left of the progress position take palette colors and the rest are muted. Bar height
 * mixes a fixed shape with a moving wave, clamped to minFraction..maxFraction of the height.
 */
@Composable
fun WaveformVisualizer(
    modifier: Modifier = Modifier,
    active: Boolean = false,
    progress: Float = 0f,
    barCount: Int = 36,
    colors: List<Color> = DefaultMemphisWaveformColors,
    barGap: Dp = 3.dp,
    minFraction: Float = 0.12f,
    maxFraction: Float = 0.95f,
    onSeek: ((Float) -> Unit)? = null
) {
    // The two phases loop at 1800 ms and 2900 ms, so their sum only repeats its shape when both
    // cycles line up.
    val infinite = rememberInfiniteTransition(label = "waveform_anim")
    
    val waverPhase1 by infinite.animateFloat(
        initialValue = 0f,
        targetValue = (2 * PI).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "phase1"
    )
    
    val waverPhase2 by infinite.animateFloat(
        initialValue = 0f,
        targetValue = (2 * PI).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(2900, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "phase2"
    )
    
    // Swings between 0.85 and 1.15 every 480 ms in each direction and multiplies the wave activity
    // of every bar.
    val beatPulse by infinite.animateFloat(
        initialValue = 0.85f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(480, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "beatPulse"
    )

    // Springs to 0.08 when inactive, so bars settle toward their fixed shape instead of collapsing
    // to zero.
    val activeScale by animateFloatAsState(
        targetValue = if (active) 1f else 0.08f,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 120f),
        label = "playActivity"
    )

    // Rebuilt only when barCount changes. With 36 bars, bar 9 has t = 0.25, giving envelope 0.707
    // and harmonic near 0, so level 0.354. Bar 18 has t = 0.5, giving envelope 1 and level 0.5.
    val baseLevels = remember(barCount) {
        FloatArray(barCount) { index ->
            val t = index.toFloat() / barCount
            val envelope = sin(t * PI).toFloat().coerceIn(0.2f, 1f)
            val harmonic = sin(t * 4 * PI).toFloat() * 0.35f
            (envelope * 0.5f + harmonic).coerceIn(0.15f, 0.95f)
        }
    }

    // Shows progress locally while a drag is running; the caller's progress is not used until the
    // drag ends or is cancelled.
    var isDragging by remember { mutableStateOf(false) }
    var dragProgress by remember { mutableFloatStateOf(progress) }

    // Copies new external progress into dragProgress only while no drag is active, so an incoming
    // update cannot yank the thumb mid-drag.
    LaunchedEffect(progress) {
        if (!isDragging) {
            dragProgress = progress.coerceIn(0f, 1f)
        }
    }

    val displayProgress = if (isDragging) dragProgress else progress.coerceIn(0f, 1f)

    // Gesture lambdas are keyed only on barCount, so they read this holder to call the newest
    // onSeek without restarting pointer input.
    val latestOnSeek by rememberUpdatedState(onSeek)

    // With no onSeek, no gesture handlers are attached and the waveform is display-only.
    val interactionModifier = if (latestOnSeek != null) {
        Modifier
            .pointerInput(barCount) {
                // A tap seeks to the fraction of the width. For example, x = 150 on a 300 px width
                // gives 0.5.
                detectTapGestures { offset ->
                    val newProgress = (offset.x / size.width).coerceIn(0f, 1f)
                    latestOnSeek?.invoke(newProgress)
                }
            }
            .pointerInput(barCount) {
                // onDrag reports every move and onDragEnd repeats the last value. A cancel only
                // clears the flag, so the display falls back to the caller's progress.
                detectDragGestures(
                    onDragStart = { offset ->
                        isDragging = true
                        dragProgress = (offset.x / size.width).coerceIn(0f, 1f)
                    },
                    onDragEnd = {
                        isDragging = false
                        latestOnSeek?.invoke(dragProgress)
                    },
                    onDragCancel = {
                        isDragging = false
                    },
                    onDrag = { change, _ ->
                        change.consume() // Pointer-Konsum, um Scroll-Überschneidungen zu unterbinden
                        val newProgress = (change.position.x / size.width).coerceIn(0f, 1f)
                        dragProgress = newProgress
                        latestOnSeek?.invoke(dragProgress)
                    }
                )
            }
    } else {
        Modifier
    }

    Box(
        modifier = modifier
            .then(interactionModifier),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // Nothing is drawn for an unmeasured canvas or a zero or negative bar count.
            if (w <= 0f || h <= 0f || barCount <= 0) return@Canvas

            // Gaps sit only between bars. For 36 bars on 300 px with a 3 px gap, 105 px go to gaps
            // and each bar is about 5.42 px wide.
            val gapPx = barGap.toPx()
            val totalGap = gapPx * (barCount - 1)
            val availableWidth = w - totalGap
            val barWidth = (availableWidth / barCount).coerceAtLeast(2f)
            val corner = barWidth / 2f

            for (i in 0 until barCount) {
                // Dividing by barCount - 1 puts the first bar at 0 and the last at 1. At progress
                // 0.5 with 36 bars, bars 0 through 17 count as played.
                val t = i.toFloat() / (barCount - 1).coerceAtLeast(1)
                val isPlayed = t <= displayProgress

                // r1 + r2 lies in -1..1, so activity reaches at most 1.15 × 0.6 = 0.69. The
                // fraction can therefore exceed 1 before being clamped to maxFraction.
                val r1 = sin(waverPhase1 + i * 0.45f) * 0.55f
                val r2 = cos(waverPhase2 + 0.85f * i) * 0.45f
                val activity = abs(r1 + r2) * beatPulse * 0.6f
                val liveFraction = (baseLevels[i] * 0.4f + activity * activeScale)
                    .coerceIn(minFraction, maxFraction)

                val barHeight = h * liveFraction
                val left = i * (barWidth + gapPx)
                // Centres each bar vertically, so bars grow up and down from the middle line.
                val top = (h - barHeight) / 2f

                val color = if (isPlayed) colors[i % colors.size] else MemphisUiMuted.copy(alpha = 0.55f)

                drawRoundRect(
                    color = color,
                    topLeft = Offset(left, top),
                    size = Size(barWidth, barHeight),
                    cornerRadius = CornerRadius(corner, corner),
                )

                // The outline is drawn only on played bars while active, and only when bars are at
                // least 5 px wide.
                if (isPlayed && active && barWidth >= 5f) {
                    drawRoundRect(
                        color = MemphisUiBlack.copy(alpha = 0.35f),
                        topLeft = Offset(left, top),
                        size = Size(barWidth, barHeight),
                        cornerRadius = CornerRadius(corner, corner),
                        style = Stroke(width = 1.2f)
                    )
                }
            }
        }
    }
}

/**
 * Four equalizer bars bounce on independent periods between 380 and 620 ms. They drop to short
 * static stubs when inactive.
 */
@Composable
fun MiniWaveformIndicator(
    modifier: Modifier = Modifier,
    active: Boolean = true,
    barCount: Int = 4,
    color: Color = MemphisUiPink,
    barWidth: Dp = 3.dp,
    barSpacing: Dp = 2.dp,
    height: Dp = 16.dp
) {
    val infinite = rememberInfiniteTransition(label = "mini_eq")

    val bar1 by infinite.animateFloat(
        initialValue = 0.25f, targetValue = 0.95f,
        animationSpec = infiniteRepeatable(tween(420, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "eq1"
    )
    val bar2 by infinite.animateFloat(
        initialValue = 0.85f, targetValue = 0.2f,
        animationSpec = infiniteRepeatable(tween(560, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "eq2"
    )
    val bar3 by infinite.animateFloat(
        initialValue = 0.3f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(380, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "eq3"
    )
    val bar4 by infinite.animateFloat(
        initialValue = 0.7f, targetValue = 0.35f,
        animationSpec = infiniteRepeatable(tween(620, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "eq4"
    )

    // Holds only four levels, so bars beyond the fourth reuse them in order.
    val levels = listOf(bar1, bar2, bar3, bar4)
    val activeScale by animateFloatAsState(
        targetValue = if (active) 1f else 0.2f,
        animationSpec = spring(stiffness = 180f),
        label = "activeFraction"
    )

    // The canvas width includes one trailing spacing after the last bar.
    Canvas(
        modifier = modifier.size(width = (barWidth + barSpacing) * barCount, height = height)
    ) {
        val h = size.height
        val bw = barWidth.toPx()
        val gap = barSpacing.toPx()
        val corner = bw / 2f

        for (i in 0 until barCount) {
            // Inactive bars alternate 0.25 and 0.40. Scaled by 0.2 on a 16-unit height, they
            // become 0.8 and 1.28, which are then raised to the bar width, so they show as dots.
            val level = if (active) levels[i % levels.size] else 0.25f + (i % 2 * 0.15f)
            val barH = (level * activeScale * h).coerceIn(bw, h)
            drawRoundRect(
                color = color,
                topLeft = Offset(i * (bw + gap), (h - barH) / 2f),
                size = Size(bw, barH),
                cornerRadius = CornerRadius(corner, corner)
            )
        }
    }
}

/**
 * Draws ringCount circles that grow outward and fade on a shared 2.2 s loop, and fades them all
 * out over 400 ms when inactive.
 */
@Composable
fun CircularAudioWave(
    modifier: Modifier = Modifier,
    active: Boolean = true,
    color: Color = MemphisUiTeal,
    ringCount: Int = 3
) {
    val infinite = rememberInfiniteTransition(label = "circular_wave")
    val waveProgress by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "pulse"
    )

    val activeAlpha by animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = tween(400),
        label = "active"
    )

    // Skips the canvas entirely once the fade-out is nearly complete.
    if (activeAlpha <= 0.01f) return

    Canvas(modifier = modifier.fillMaxSize()) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val maxRadius = size.minDimension / 2f

        // Rings are spaced 1/ringCount apart in phase. With 3 rings at waveProgress 0.8, the
        // phases are 0.8, 0.133 and 0.467. Radius grows from 0.7 to 1.0 of maxRadius, while alpha
        // falls from 0.45 to 0 and the stroke width thins from 3.5 toward 1.75.
        for (i in 0 until ringCount) {
            val offset = waveProgress + i.toFloat() / ringCount
            val phase = offset % 1f
            val radius = maxRadius * (0.7f + 0.3f * phase)
            val alpha = ((1f - phase) * 0.45f * activeAlpha).coerceIn(0f, 1f)
            drawCircle(
                color = color.copy(alpha = alpha),
                radius = radius,
                center = Offset(cx, cy),
                style = Stroke(width = (3.5f * (1f - phase * 0.5f)).coerceAtLeast(1f))
            )
        }
    }
}
