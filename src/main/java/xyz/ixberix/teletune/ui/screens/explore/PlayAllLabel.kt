package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Content of the play-all button: icon and label. */
@Composable
internal fun RowScope.PlayAllLabel() {
    // contentDescription is null, so screen readers skip the icon and announce only the
    // label beside it.
    Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null)
    // This 6 dp gap is the only spacing between icon and label in this body.
    Spacer(modifier = Modifier.width(width = 6.dp))
    Text(text = "Riproduci Tutto", fontWeight = FontWeight.SemiBold)
}
