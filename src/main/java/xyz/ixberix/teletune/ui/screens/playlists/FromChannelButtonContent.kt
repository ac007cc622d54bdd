/*
 * Holds row-scoped button content of a cloud-download icon, a 4 dp gap and the "Da Canale" label
 * in semibold labelMedium, placed start to end by the row.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The icon's contentDescription is null so accessibility services skip it and announce only the
 * adjacent text, and its 18 dp size is the same as in deleteIcon and removeFromPlaylistIcon.
 */
@JvmField
internal val fromChannelButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.CloudDownload,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
        text = "Da Canale",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium
    )
}
