/*
 * Renders three playlist actions, play in order, shuffle play and download all, as children of a
 * FlowRow, so they wrap onto new lines when the row is too narrow. Playback goes through the
 * caller's onPlayTrack callback with a starting track and the queue. Downloading goes straight to
 * the shared download coordinator. All three act on the same domainTracks list.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Shuffle
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.R
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.download.TrackDownloadCoordinatorHolder
import androidx.compose.foundation.layout.ExperimentalLayoutApi

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PlaylistDetailTrackActions(
    onPlayTrack: (Track, List<Track>) -> Unit,
    domainTracks: List<Track>,
) {
    // Plays the list as given, starting from its first entry. The list must be non-empty when
    // tapped, since first() throws NoSuchElementException on an empty list.
    Button(
        onClick = { onPlayTrack(domainTracks.first(), domainTracks) },
        modifier = Modifier.heightIn(min = 44.dp),
        shape = RoundedCornerShape(14.dp),
    ) {
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = stringResource(R.string.playlists_play_all),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
    // shuffled() returns a new list in random order, and its first element becomes the starting
    // track so the start and the queue agree. For tracks A, B, C it might pass B with the queue B,
    // C, A.
    FilledTonalButton(
        onClick = {
            val shuffled = domainTracks.shuffled()
            onPlayTrack(shuffled.first(), shuffled)
        },
        modifier = Modifier.heightIn(min = 44.dp),
        shape = RoundedCornerShape(14.dp),
    ) {
        Icon(
            imageVector = Icons.Outlined.Shuffle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = stringResource(R.string.playlists_shuffle_play),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
    // The context is read here during composition because LocalContext.current can only be read in
    // a composable scope, and the onClick lambda is not one.
    val context = LocalContext.current
    // On each tap, passes the whole unshuffled list to the coordinator returned by
    // TrackDownloadCoordinatorHolder.getOrCreate.
    FilledTonalButton(
        onClick = {
            TrackDownloadCoordinatorHolder.getOrCreate(context).enqueuePlaylist(domainTracks)
        },
        modifier = Modifier.heightIn(min = 44.dp),
        shape = RoundedCornerShape(14.dp),
    ) {
        Icon(
            imageVector = Icons.Outlined.Download,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = stringResource(R.string.playlists_download_all),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}
