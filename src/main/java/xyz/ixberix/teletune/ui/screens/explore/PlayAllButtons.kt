/*
 * Shows two play-all buttons in a flow row, but only while at least one track can be played under
 * the current network status. The filled button calls onPlayAll(false) and the tonal one calls
 * onPlayAll(true). Only that flag is passed, not the filtered track list.
 */
package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.ExperimentalLayoutApi

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PlayAllButtons(
    state: ExploreUiState,
    isNetworkOnline: Boolean,
    onPlayAll: (autoPlay: Boolean) -> Unit,
) {
    // When offline, only tracks available offline can be played
    val displayedTracks =
        if (!isNetworkOnline) state.botTracks.filter { it.domainTrack.availableOffline }
        else state.botTracks

    // For example, offline with three bot tracks of which none is availableOffline,
    // displayedTracks is empty and neither button is emitted.
    if (displayedTracks.isNotEmpty()) {
        Button(
            onClick = { onPlayAll(false) },
            modifier = Modifier.heightIn(min = 44.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            PlayAllLabel()
        }

        FilledTonalButton(
            onClick = { onPlayAll(true) },
            modifier = Modifier.heightIn(min = 44.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            PlayAllTonalLabel()
        }
    }
}
