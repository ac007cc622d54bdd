/*
 * Lays out the controls for a running sleep timer as two equal-width buttons. The tonal button
 * calls controller.extend(5) and the error-colored button calls controller.cancel().
 */
package xyz.ixberix.teletune.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.smart.SleepTimerController

@Composable
internal fun RowScope.SleepTimerExtendButtons(controller: SleepTimerController) {
    // weight(1f) on both buttons splits the row width evenly, and heightIn keeps each at least
    // 42dp tall. The unit of the 5 is defined by SleepTimerController.
    FilledTonalButton(
        onClick = { controller.extend(5) },
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 42.dp),
        shape = RoundedCornerShape(12.dp),
    ) {
        ExtendLabel()
    }
    // The error container color sets cancel apart from the tonal extend button beside it.
    Button(
        onClick = { controller.cancel() },
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 42.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
    ) {
        CancelTimerLabel()
    }
}
