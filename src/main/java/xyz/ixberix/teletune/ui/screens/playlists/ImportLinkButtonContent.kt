/*
 * Holds row-scoped button content built the same way as fromChannelButtonContent: a link icon, a 4
 * dp spacer, then "Importa Link" in semibold labelMedium.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Neither the icon nor the text sets a color, so both take LocalContentColor from wherever this is
 * placed, and the null content description leaves the visible text as the only thing announced.
 */
@JvmField
internal val importLinkButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Link,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
        text = "Importa Link",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium
    )
}
