/*
 * Holds an 18 dp DeleteOutline icon tinted with the theme's error color, setting it apart from
 * deleteIcon's filled glyph in onSurfaceVariant.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Its content description "Rimuovi da playlist" lets assistive technology announce it when no text
 * accompanies it.
 */
@JvmField
internal val removeFromPlaylistIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.DeleteOutline,
        contentDescription = "Rimuovi da playlist",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error
    )
}
