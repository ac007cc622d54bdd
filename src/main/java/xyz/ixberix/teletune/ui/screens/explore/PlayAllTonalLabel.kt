package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Content of the shuffle button next to play-all. */
@Composable
internal fun RowScope.PlayAllTonalLabel() {
    // The icon is decorative: its description is null, so accessibility services read only
    // the label text.
    Icon(imageVector = Icons.Default.Shuffle, contentDescription = null)
    // This is the same 6 dp gap as in PlayAllLabel.
    Spacer(modifier = Modifier.width(width = 6.dp))
    Text(text = "Casuale", fontWeight = FontWeight.SemiBold)
}
