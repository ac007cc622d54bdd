/*
 * Adds one lazy-list item to the settings screen with a switch for the DLNA server and a status
 * block below it, both derived from state.dlnaServerState. Moving the switch calls
 * onToggleDlnaServer with the given context. Tapping the row sets showDlnaInfoDialog to true. This
 * function only reads the server state, and the caller owns both the toggle logic and the dialog
 * flag.
 */
package xyz.ixberix.teletune.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.dlna.ServerStatus
import xyz.ixberix.teletune.ui.components.SettingsPreferenceGroup
import xyz.ixberix.teletune.ui.components.SettingsSwitchItem

internal fun LazyListScope.dlnaServerItem(
    state: SettingsUiState,
    onToggleDlnaServer: (Context) -> Unit,
    context: Context,
    showDlnaInfoDialog: MutableState<Boolean>
) {
    item {
        val dlnaServerState = state.dlnaServerState
        val isRunning = dlnaServerState.status == ServerStatus.RUNNING
        val isStarting = dlnaServerState.status == ServerStatus.STARTING

        // The when has no else branch, so it must cover every ServerStatus, and a new status will
        // not compile until it gets its own text.
        val statusText = when (dlnaServerState.status) {
            // A null serverUrl falls back to the fixed port label, so RUNNING with no URL shows
            // "Attivo • porta 8200".
            ServerStatus.RUNNING -> "Attivo • ${dlnaServerState.serverUrl ?: "porta 8200"}"
            ServerStatus.STARTING -> "Avvio in corso..."
            ServerStatus.ERROR -> "Errore: ${dlnaServerState.errorMessage ?: "impossibile avviare il server"}"
            ServerStatus.STOPPED -> "Disattivato"
        }

        SettingsPreferenceGroup(title = "Server DLNA / UPnP (Streaming Locale)") {
            // The switch counts STARTING as on so it stays on while startup is in progress, while
            // ERROR and STOPPED both show it off.
            SettingsSwitchItem(
                title = "Server Multimediale Hi-Fi",
                description = "Consente ad altri riproduttori audio, streamer e DAP sulla stessa rete Wi-Fi di navigare e ascoltare la musica di TeleTune.",
                icon = Icons.Default.Cast,
                checked = isRunning || isStarting,
                onCheckedChange = { onToggleDlnaServer(context) },
                onClick = { showDlnaInfoDialog.value = true }
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Primary colour and bold weight mark only the RUNNING status, and every other
                // status uses the muted style.
                Text(
                    text = "Stato: $statusText",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (isRunning) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (isRunning) FontWeight.Bold else FontWeight.Normal
                )
                // The stream count appears only while the server is running and the count is
                // positive, so two streams show "Stream attivi: 2".
                if (isRunning && dlnaServerState.activeStreamsCount > 0) {
                    Text(
                        text = "Stream attivi: ${dlnaServerState.activeStreamsCount}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.secondary,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }
    }
}
