package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Play icon of a folder row of the folder tree. */
@Composable
internal fun FolderPlayIcon() {
    // This 20 dp icon carries its own description because it is the only content of this
    // body, with no text label beside it.
    Icon(imageVector = Icons.Default.PlayArrow, contentDescription = "Riproduci cartella", modifier = Modifier.size(20.dp))
}
