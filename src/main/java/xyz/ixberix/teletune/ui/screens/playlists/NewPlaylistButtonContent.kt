/*
 * Holds row-scoped button content of an Add icon, a 4 dp spacer and the short label "Nuova", with
 * the same layout as the import and channel button contents.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The icon has no content description because the label beside it names the action, and both
 * children take their color from the surrounding LocalContentColor.
 */
@JvmField
internal val newPlaylistButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
        text = "Nuova",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium
    )
}
