/*
 * Draws the app's top bar, choosing its title and action buttons from the selected tab index. The
 * optional sync header state feeds a coloured status line under the title on tab 0 and decides
 * which refresh controls appear on tabs 0 and 2. The caller owns all state: the bar only reads
 * selectedTab and syncHeaderState and forwards clicks to the two callbacks, so it changes when the
 * caller passes new values.
 */
package xyz.ixberix.teletune.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * The opt-in is required because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeleTuneTopBar(
    selectedTab: Int,
    syncHeaderState: SyncHeaderUiState?,
    onRefreshSync: () -> Unit,
    onCreatePlaylist: () -> Unit = {}
) {
    // Tab indices map to fixed Italian titles, for example 2 gives "Esplora"; any index outside 0
    // to 3, such as -1 or 7, falls back to "TeleTune".
    val titleStr = when (selectedTab) {
        0 -> "Libreria"
        1 -> "Playlist"
        2 -> "Esplora"
        3 -> "Impostazioni"
        else -> "TeleTune"
    }

    TopAppBar(
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // A 36dp circle in the primary container colour holds a 20dp headphones icon. Its
                // null contentDescription leaves it out of accessibility, since it is only
                // decorative.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Headphones,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = titleStr,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // The status line needs both a non-null state and tab 0, so other tabs show
                    // only the title even when sync state is passed.
                    syncHeaderState?.takeIf { selectedTab == 0 }?.let { state ->
                        val statusLabelColor = when (state.status) {
                            // Offline and error statuses use the error colour, and in-progress
                            // statuses use tertiary. Every other status value falls to primary.
                            SyncStatus.OFFLINE, SyncStatus.ERROR -> MaterialTheme.colorScheme.error
                            SyncStatus.SYNCING,
                            SyncStatus.CONNECTING -> MaterialTheme.colorScheme.tertiary
                            else -> MaterialTheme.colorScheme.primary
                        }
                        Text(
                            text = state.statusLabel,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Medium,
                            color = statusLabelColor
                        )
                    }
                }
            }
        },
        actions = {
            // Actions depend on the selected tab
            when (selectedTab) {
                // Tab 3, like any other unmatched index, has no branch here and so shows no action
                // buttons.
                0 -> {
                    // isSyncing is checked first, so while a sync runs the spinner replaces the
                    // refresh button even when canManualRefresh is true. Comparing with true also
                    // covers a null state, which shows neither control.
                    if (syncHeaderState?.isSyncing == true) {
                        // The end padding is applied after size, so it sits inside the 24dp bounds
                        // and does not enlarge them.
                        CircularProgressIndicator(
                            modifier = Modifier
                                .size(24.dp)
                                .padding(end = 12.dp),
                            color = MaterialTheme.colorScheme.primary,
                            strokeWidth = 2.5.dp
                        )
                    } else if (syncHeaderState?.canManualRefresh == true) {
                        // The 48dp size gives the button a full touch target around the
                        // default-sized icon.
                        IconButton(
                            onClick = onRefreshSync,
                            modifier = Modifier.size(48.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = "Sincronizza Remoti",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
                1 -> {
                    // This button is always shown on tab 1. Because onCreatePlaylist defaults to
                    // an empty lambda, a caller that omits it gets a visible button that does
                    // nothing.
                    IconButton(
                        onClick = onCreatePlaylist,
                        modifier = Modifier.size(48.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = "Crea Playlist",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
                2 -> {
                    // Tab 2 never reads isSyncing and has no spinner. The refresh button shows
                    // whenever canManualRefresh is true and calls the same onRefreshSync as tab 0;
                    // only its content description differs.
                    syncHeaderState?.takeIf { it.canManualRefresh }?.let {
                        IconButton(
                            onClick = onRefreshSync,
                            modifier = Modifier.size(48.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = "Sincronizza Cloud",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background
        )
    )
}
