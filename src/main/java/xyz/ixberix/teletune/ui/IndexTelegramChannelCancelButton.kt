/*
 * Shows a cancel text button that calls onDismiss, and hides it entirely while isIndexing is true.
 */
package xyz.ixberix.teletune.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun IndexTelegramChannelCancelButton(onDismiss: () -> Unit, isIndexing: MutableState<Boolean>) {
    if (!isIndexing.value) {
        TextButton(
            onClick = onDismiss,
        ) {
            CancelLabel()
        }
    }
}
