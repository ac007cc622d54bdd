package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The RowScope receiver lets this label fill a button's content slot directly.
 */
@kotlin.jvm.JvmField
internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(text = "Elimina", fontWeight = FontWeight.SemiBold)
}
