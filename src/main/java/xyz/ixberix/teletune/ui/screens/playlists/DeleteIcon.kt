/*
 * Holds a shared 18 dp delete icon tinted with the theme's onSurfaceVariant color, for slots that
 * take a plain composable with no receiver.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The content description "Elimina" lets screen readers announce the icon, because this lambda
 * draws no text of its own.
 */
@JvmField
internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "Elimina",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
