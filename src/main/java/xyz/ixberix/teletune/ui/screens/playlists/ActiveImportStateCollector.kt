/*
 * Copies each import state that a flow emits into a Compose MutableState, so readers of that state
 * see only the latest value.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import xyz.ixberix.teletune.domain.PlaylistImportState

internal class ActiveImportStateCollector(
    private val activeImportState: MutableState<PlaylistImportState?>,
) : FlowCollector<PlaylistImportState> {

    override suspend fun emit(state: PlaylistImportState) {
        activeImportState.value = state
    }
}
