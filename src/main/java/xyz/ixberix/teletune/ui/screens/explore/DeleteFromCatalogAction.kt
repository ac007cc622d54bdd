/*
 * Invoking this stores the captured track in the given mutable state; it does not delete anything
 * itself.
 */
package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.runtime.MutableState
import xyz.ixberix.teletune.ui.components.TrackUiModel

internal class DeleteFromCatalogAction(
    private val track: TrackUiModel,
    private val trackToDeleteFromCatalog: MutableState<TrackUiModel?>
) : () -> Unit {
    override fun invoke() {
        trackToDeleteFromCatalog.value = track
    }
}
