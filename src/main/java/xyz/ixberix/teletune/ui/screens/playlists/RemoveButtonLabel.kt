/*
 * Holds a row-scoped label showing "Rimuovi" in semibold, with no icon, for use in a button's
 * content slot.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@JvmField
internal val removeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Rimuovi", fontWeight = FontWeight.SemiBold)
}
