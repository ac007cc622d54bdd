/*
 * Lays out three buttons inside an enclosing FlowRow: create, import from a link and import from a
 * channel. It is written as an extension on FlowRowScope because Modifier.weight is only available
 * inside that scope. Each button just forwards its click to the matching callback.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The FlowRow scope API requires opting in to ExperimentalLayoutApi.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PlaylistActionButtons(
    onCreateClick: () -> Unit,
    onImportUrlClick: () -> Unit,
    onImportChannelClick: () -> Unit
) {
    Button(
        onClick = onCreateClick,
        modifier = Modifier.weight(1f).heightIn(min = 44.dp),
        shape = RoundedCornerShape(12.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
    ) {
        Text("Crea")
    }
    // The larger weight gives this longer label more width than "Crea".
    FilledTonalButton(
        onClick = onImportUrlClick,
        modifier = Modifier.weight(1.2f).heightIn(min = 44.dp),
        shape = RoundedCornerShape(12.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
    ) {
        Text("Importa Link")
    }
    FilledTonalButton(
        onClick = onImportChannelClick,
        modifier = Modifier.weight(1.2f).heightIn(min = 44.dp),
        shape = RoundedCornerShape(12.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
    ) {
        Text("Importa Canale")
    }
}
