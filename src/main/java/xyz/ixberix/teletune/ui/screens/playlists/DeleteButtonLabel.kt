/*
 * Holds a reusable label showing "Elimina" in semibold, heavier than the cancel label's medium
 * weight, for row-scoped button slots.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@JvmField
internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Elimina", fontWeight = FontWeight.SemiBold)
}
