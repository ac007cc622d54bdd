/*
 * Shows the release's version name after the Italian word "Versione". It uses the labelMedium
 * style in bold with the onSecondaryContainer color, padded by 8dp horizontally and 2dp
 * vertically.
 */
package xyz.ixberix.teletune.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun WhatsNewVersionText(notes: ReleaseNotes) {
    Text(
        text = "Versione ${notes.versionName}",
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
    )
}
