/*
 * Binds a track to an enqueue-next callback; invoking it runs the callback first, then shows a
 * short toast using the captured context.
 */
package xyz.ixberix.teletune.ui.screens.explore

import android.content.Context
import android.widget.Toast
import xyz.ixberix.teletune.ui.components.TrackUiModel

internal class EnqueueNextAction(
    private val onEnqueueNext: (TrackUiModel) -> Unit,
    private val track: TrackUiModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        onEnqueueNext(track)
        Toast.makeText(context, "Aggiunto come prossimo brano", Toast.LENGTH_SHORT).show()
    }
}
