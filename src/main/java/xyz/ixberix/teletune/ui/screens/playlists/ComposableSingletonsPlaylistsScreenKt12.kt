package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Colors are read from MaterialTheme when composed, so the card follows the surrounding theme.
 */
@kotlin.jvm.JvmField
internal val roundedSurfaceCard: @Composable () -> Unit = {
    androidx.compose.material3.Surface(
        shape = androidx.compose.foundation.shape.RoundedCornerShape(20.dp),
        color = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerHigh,
        content = roundedSurfaceContent
    )
}
