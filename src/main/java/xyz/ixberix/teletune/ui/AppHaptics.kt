package xyz.ixberix.teletune.ui

import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * Rich haptic helper.
 *
 * Provides a set of named haptic events for both discrete actions (buttons,
 * toggles, successes) and continuous interactions (volume scrubbing, dragging).
 *
 * - On API 29+: uses predefined vibration effects.
 * - Fallback: one-shot vibration where defined, then Compose [HapticFeedback].
 *
 * Pass a [Vibrator] for best results. If null, falls back to Compose
 * haptics only (still better than nothing).
 */
class AppHaptics(
    private val vibrator: Vibrator?,
    private val composeHaptics: HapticFeedback?
) {
    // ── Discrete events ───────────────────────────────────────────────────────

    /** Soft tap — navigation, secondary selections. */
    fun tap() {
        val vib = vibrator
        try {
            // Predefined effects need API 29. Below that, or with no vibrator, a tap goes straight
            // to Compose haptics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && vib != null && vib.hasVibrator()) {
                vib.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
                return
            }
        } catch (e: Exception) {}
        // Reached when the vibrator path is unavailable or threw. Failures here are swallowed too,
        // so a haptic call never throws an Exception to the caller.
        try {
            composeHaptics?.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        } catch (e: Exception) {}
    }

    /** Medium-heavy push — button click, key press. */
    fun heavyClick() {
        val vib = vibrator
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && vib != null && vib.hasVibrator()) {
                vib.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK))
                return
            }
            // Older APIs → use one-shot with default amplitude
            if (vib != null && vib.hasVibrator()) {
                // Without predefined effects, a 35 ms pulse at the device's default strength
                // stands in for the heavy click.
                vib.vibrate(VibrationEffect.createOneShot(35, VibrationEffect.DEFAULT_AMPLITUDE))
                return
            }
        } catch (e: Exception) {}
        try {
            composeHaptics?.performHapticFeedback(HapticFeedbackType.LongPress)
        } catch (e: Exception) {}
    }

    /** On/off toggle — short confirmation click. */
    fun toggle(enabled: Boolean = true) {
        val vib = vibrator
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && vib != null && vib.hasVibrator()) {
                // Switching on gets the stronger click and switching off the lighter tick, so the
                // two states feel different.
                val eff = if (enabled) VibrationEffect.EFFECT_HEAVY_CLICK else VibrationEffect.EFFECT_TICK
                vib.vibrate(VibrationEffect.createPredefined(eff))
                return
            }
        } catch (e: Exception) {}
        try {
            composeHaptics?.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        } catch (e: Exception) {}
    }

    /**
     * Starts at 0, so the first scrubTick fires once uptime has passed throttleMs.
     */
    private var lastScrubTimestamp = 0L

    /**
     * Volume scrub tick — rate-limited so it doesn't buzz the motor every
     * pixel. Call on every drag update; internal throttle keeps it pleasant.
     */
    fun scrubTick(throttleMs: Long = 40L) {
        // uptimeMillis is monotonic, so wall-clock changes cannot stall or burst the throttle.
        val now = SystemClock.uptimeMillis()
        // With 40 ms, calls at 100, 120 and 145 ms fire at 100, skip 120 (20 < 40) and fire at
        // 145. A throttleMs of 0 or less never skips.
        if (now - lastScrubTimestamp < throttleMs) return
        // Stamped before vibrating, so a tick that fails still uses up its slot.
        lastScrubTimestamp = now
        val vib = vibrator
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && vib != null && vib.hasVibrator()) {
                vib.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
                return
            }
            if (vib != null && vib.hasVibrator()) {
                // Amplitude runs from 1 to 255. 10 ms at 80 keeps rapid ticks light.
                vib.vibrate(VibrationEffect.createOneShot(10, 80))
                return
            }
        } catch (e: Exception) {}
        try {
            composeHaptics?.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        } catch (e: Exception) {}
    }

    /** Drag gesture initiated. */
    fun dragStarted() {
        val vib = vibrator
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && vib != null && vib.hasVibrator()) {
                vib.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK))
                return
            }
        } catch (e: Exception) {}
        try {
            composeHaptics?.performHapticFeedback(HapticFeedbackType.LongPress)
        } catch (e: Exception) {}
    }

    /** Drag setpoint crossed a snap threshold. */
    fun reorderSnap() {
        val vib = vibrator
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && vib != null && vib.hasVibrator()) {
                vib.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
                return
            }
            if (vib != null && vib.hasVibrator()) {
                // 15 ms at 140 is firmer than a scrub tick, so snaps stand out.
                vib.vibrate(VibrationEffect.createOneShot(15, 140))
                return
            }
        } catch (e: Exception) {}
        try {
            composeHaptics?.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        } catch (e: Exception) {}
    }

    /** Drag dropped / released. */
    fun dragDropped() {
        val vib = vibrator
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && vib != null && vib.hasVibrator()) {
                vib.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
                return
            }
        } catch (e: Exception) {}
        try {
            composeHaptics?.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        } catch (e: Exception) {}
    }

    /** Success — double-pulse pattern. */
    fun success() {
        val vib = vibrator
        try {
            // Success and error skip predefined effects and use a waveform whenever a vibrator
            // exists.
            if (vib != null && vib.hasVibrator()) {
                // timings = [0ms delay, 25ms on, 60ms off, 35ms on]
                val timings = longArrayOf(0, 25, 60, 35)
                // Amplitudes: 0 = off, 160 = medium, 0 = off, 220 = strong-ish
                val amplitudes = intArrayOf(0, 160, 0, 220)
                // Timings and amplitudes pair by index and must match in length. Repeat -1 plays
                // once. The whole pattern lasts 120 ms.
                vib.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
                return
            }
        } catch (e: Exception) {}
        try {
            composeHaptics?.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        } catch (e: Exception) {}
    }

    /** Error / invalid — cold buzz. */
    fun error() {
        val vib = vibrator
        try {
            if (vib != null && vib.hasVibrator()) {
                // Two 40 ms pulses at full 255 with a 50 ms gap, 130 ms in all, harsher than
                // success.
                val timings = longArrayOf(0, 40, 50, 40)
                val amplitudes = intArrayOf(0, 255, 0, 255)
                vib.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
                return
            }
        } catch (e: Exception) {}
        try {
            composeHaptics?.performHapticFeedback(HapticFeedbackType.LongPress)
        } catch (e: Exception) {}
    }
}
