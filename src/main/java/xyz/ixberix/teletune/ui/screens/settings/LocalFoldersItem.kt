/*
 * Renders the settings group for local music folders: an intro text, one card per monitored
 * folder, and a row with an add button plus, when folders exist, a rescan button. Picking a folder
 * goes through the picker launcher, whose callback derives a display name from the chosen Uri and
 * passes both to onAddLocalFolder. Removal and rescanning go straight to the caller's callbacks,
 * and the composable keeps no state of its own, redrawing from state.monitoredFolders.
 */
package xyz.ixberix.teletune.ui.screens.settings

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.ui.components.rememberLocalFolderPickerLauncher
import xyz.ixberix.teletune.ui.components.SettingsPreferenceGroup

/**
 * Every change leaves through the three callbacks and comes back only through a new state.
 */
@Composable
internal fun LocalFoldersItem(
    state: SettingsUiState,
    onAddLocalFolder: (Uri, String) -> Unit,
    onRemoveLocalFolder: (String) -> Unit,
    onRescanLocalFolders: () -> Unit
) {
    // Keyed on onAddLocalFolder so the picker callback is rebuilt only when that callback changes.
    // A null lastPathSegment falls back to the fixed name, and a segment without ':' is kept
    // whole, because substringAfterLast returns the full string when the delimiter is missing.
    val onPickedRemembered = remember(onAddLocalFolder) {
        { uri: Uri ->
            // Display name is the part of the last path segment after the final ':'
            val displayName = uri.lastPathSegment?.substringAfterLast(':') ?: "Cartella Musicale"
            onAddLocalFolder(uri, displayName)
        }
    }
    // Opens the system folder picker; the remembered callback runs with the chosen Uri.
    val folderPickerLauncher = rememberLocalFolderPickerLauncher(onPickedRemembered)

    SettingsPreferenceGroup(
        title = "Cartelle Musicali Locali"
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "Scansiona file audio direttamente dalla memoria del telefono o SD senza duplicarli.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Cards follow the list order, and an empty list shows no cards.
            state.monitoredFolders.forEach { folder ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)
                ) {
                    FolderCardContent(onRemoveLocalFolder, folder)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Remembered per launcher so Button gets the same onClick across recompositions.
                val onClickRemembered = remember(folderPickerLauncher) {
                    { folderPickerLauncher() }
                }
                Button(
                    onClick = onClickRemembered,
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("Aggiungi Cartella")
                }
                // Rescan is offered only when at least one folder is monitored.
                if (state.monitoredFolders.isNotEmpty()) {
                    TextButton(
                        onClick = onRescanLocalFolders,
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        AddFolderLabel(state)
                    }
                }
            }
        }
    }
}
