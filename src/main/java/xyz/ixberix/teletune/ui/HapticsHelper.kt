/*
 * Builds an AppHaptics object from the platform vibrator and Compose's haptic feedback, and adds a
 * click modifier that plays a chosen haptic before running the caller's click handler.
 * rememberAppHaptics looks up the vibrator service once per context and haptic pair, and
 * hapticClickable calls it inside composed to get its own instance. The wrapped click always fires
 * the haptic first, then onClick, with a ripple indication.
 */
package xyz.ixberix.teletune.ui

import android.content.Context
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role

/**
 * Screens with no provider above them get an AppHaptics built with both arguments null. Being
 * static, replacing the provided value recomposes the whole subtree instead of tracking individual
 * reads.
 */
val LocalAppHaptics: ProvidableCompositionLocal<AppHaptics> = staticCompositionLocalOf { AppHaptics(null, null) }

@Composable
fun rememberAppHaptics(): AppHaptics {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Keyed on context and haptic, so the system-service lookup only runs again when one of them
    // changes.
    return remember(context, haptic) {
        val vibrator = when {
            // From Android 12 (S) the vibrator comes through VibratorManager, and older releases
            // use the deprecated VIBRATOR_SERVICE. Both paths use safe casts, so a missing service
            // gives null.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                manager?.defaultVibrator
            }
            else -> {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        }
        AppHaptics(vibrator = vibrator, composeHaptics = haptic)
    }
}

fun Modifier.hapticClickable(
    enabled: Boolean = true,
    onClickLabel: String? = null,
    role: Role? = null,
    hapticKind: HapticClickKind = HapticClickKind.TAP,
    onClick: () -> Unit
): Modifier = composed {
    val haptics = rememberAppHaptics()
    val interactionSource = remember { MutableInteractionSource() }
    val rippleIndication = ripple()
    // The wrapper is rebuilt whenever hapticKind, haptics or onClick changes, so a new onClick
    // lambda is always the one invoked.
    val wrappedOnClick = remember(hapticKind, haptics, onClick) {
        {
            when(hapticKind) {
                HapticClickKind.TAP -> haptics.tap()
                HapticClickKind.HEAVY -> haptics.heavyClick()
                HapticClickKind.NONE -> { /* no haptic */ }
            }
            onClick()
        }
    }
    clickable(
        interactionSource = interactionSource,
        indication = rippleIndication,
        enabled = enabled,
        onClickLabel = onClickLabel,
        role = role,
        onClick = wrappedOnClick
    )
}
