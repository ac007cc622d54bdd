package xyz.ixberix.teletune.ui.screens.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.domain.LocalFolder

/** Name, track count and permission state of a monitored folder, with its remove button. */
@Composable
internal fun FolderCardContent(onRemoveLocalFolder: (String) -> Unit, folder: LocalFolder) {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Folder, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(folder.displayName, fontWeight = FontWeight.SemiBold)
            Text(
                if (folder.isPermissionValid) "${folder.trackCount} brani" else "Permesso di lettura perso",
                style = MaterialTheme.typography.bodySmall,
                color = if (folder.isPermissionValid) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
            )
        }
        IconButton(onClick = { onRemoveLocalFolder(folder.id) }) {
            Icon(Icons.Filled.Delete, contentDescription = "Rimuovi ${folder.displayName}")
        }
    }
}

/** Label of the rescan button: a spinner while a scan runs. */
@Composable
internal fun AddFolderLabel(state: SettingsUiState) {
    if (state.isScanningFolders) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text("Riscansiona")
    }
}
