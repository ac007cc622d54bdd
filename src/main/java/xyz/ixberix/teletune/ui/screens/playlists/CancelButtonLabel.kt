/*
 * Holds a reusable button label that draws the text "Annulla" in medium weight inside a row-scoped
 * content slot.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@JvmField
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Annulla", fontWeight = FontWeight.Medium)
}
