/*
 * Wraps roundedSurfaceContent in a Surface with 20 dp rounded corners and the theme's
 * surfaceContainerHigh color, giving it a card-style background.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@JvmField
internal val roundedSurfaceCard: @Composable () -> Unit = {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        content = roundedSurfaceContent
    )
}
