/*
 * Renders the fixed label "Annulla" in semibold as row-scoped content. It skips itself when the
 * composer allows, and it brackets the drawing in trace events when tracing is running.
 */
package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight

internal object CancelTonalButtonLabel : Function3<@[ParameterName("\$this\$FilledTonalButton")] RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // The label is drawn unless the masked change bits equal 0x10 and the composer is
        // skipping. For example, changed = 0x10 while skipping jumps to the group end, but changed
        // = 0x11 draws.
        if ((changed and 0x11) != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1695764177, changed, -1, "xyz.ixberix.teletune.ui.screens.explore.ComposableSingletons${"$"}ExploreScreenKt.lambda-15.<anonymous> (ExploreScreen.kt:428)") // ExploreScreen.kt:428
            }
            Text(text = "Annulla", fontWeight = FontWeight.SemiBold)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
