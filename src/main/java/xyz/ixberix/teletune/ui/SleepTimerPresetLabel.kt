/*
 * Draws a preset's label as bold 13sp text limited to one line. It extends RowScope because Button
 * content is composed in a RowScope.
 */
package xyz.ixberix.teletune.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import xyz.ixberix.teletune.smart.SleepTimerPreset

@Composable
internal fun RowScope.SleepTimerPresetLabel(preset: SleepTimerPreset) {
    Text(
        text = preset.label,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}
