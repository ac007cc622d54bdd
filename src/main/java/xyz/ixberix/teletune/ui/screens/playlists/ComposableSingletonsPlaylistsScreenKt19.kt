package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Unlike the remove-from-playlist icon, this uses the muted onSurfaceVariant tint, not error. Its
 * description gives screen readers a name.
 */
@kotlin.jvm.JvmField
internal val deleteIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.Delete,
        contentDescription = "Elimina",
        modifier = androidx.compose.ui.Modifier.size(18.dp),
        tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
    )
}
