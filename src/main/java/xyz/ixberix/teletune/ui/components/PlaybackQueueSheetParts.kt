package xyz.ixberix.teletune.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.domain.PlaybackQueueState

@Composable
internal fun ClearUpcomingLabel() {
    Text("Svuota prossimi")
}

@Composable
internal fun CurrentTrackHeader(queueState: PlaybackQueueState, isLoadingCurrentTrack: Boolean) {
    Column(Modifier.fillMaxWidth(), ) {
        Text("In riproduzione", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
        val current = queueState.currentTrack
        if (current == null) {
            Text("Nessun brano", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Text(current.title, fontWeight = FontWeight.Bold)
            Text(current.artist ?: "Telegram Music", style = MaterialTheme.typography.bodySmall)
        }
        if (isLoadingCurrentTrack) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
    }
}

@Composable
internal fun UpcomingTracksHeader(queueState: PlaybackQueueState) {
    Text(
        "Prossimi (${queueState.upcomingTracks.size})",
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp),
    )
}

@Composable
internal fun EmptyUpcomingPlaceholder() {
    Text(
        "Nessun brano in coda dopo questo",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(vertical = 12.dp),
    )
}

@Composable
internal fun TrackRemoveIcon() {
    Icon(Icons.Filled.Close, contentDescription = "Rimuovi dalla coda", modifier = Modifier.size(20.dp))
}
