package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Medium weight keeps it lighter than the SemiBold delete label.
 */
@kotlin.jvm.JvmField
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(text = "Annulla", fontWeight = FontWeight.Medium)
}
