package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Error tint marks removal as destructive. Screen readers announce the description, so keep it if
 * the icon changes.
 */
@kotlin.jvm.JvmField
internal val removeFromPlaylistIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.DeleteOutline,
        contentDescription = "Rimuovi da playlist",
        modifier = androidx.compose.ui.Modifier.size(18.dp),
        tint = androidx.compose.material3.MaterialTheme.colorScheme.error
    )
}
