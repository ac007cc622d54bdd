/*
 * Emits one tonal button per SleepTimerPreset entry inside a flow row. Tapping a button starts the
 * controller with that preset and then calls onDismiss, in that order.
 */
package xyz.ixberix.teletune.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.smart.SleepTimerController
import xyz.ixberix.teletune.smart.SleepTimerPreset
import androidx.compose.foundation.layout.ExperimentalLayoutApi

/**
 * FlowRowScope comes from the experimental layout API, so this opt-in is required.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SleepTimerPresetButtons(controller: SleepTimerController, onDismiss: () -> Unit) {
    // The entries are taken in declaration order, so a new preset gets its own button with no
    // change here. The 4dp horizontal padding leaves room for the label, and weight(1f) shares
    // each line's width among its buttons.
    SleepTimerPreset.entries.forEach { preset ->
        FilledTonalButton(
            onClick = {
                controller.start(preset)
                onDismiss()
            },
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 42.dp),
            shape = RoundedCornerShape(12.dp),
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
        ) {
            SleepTimerPresetLabel(preset)
        }
    }
}
