package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsExploreScreenKt8 : Function3<@[ParameterName("\$this\$Button")] RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body is skipped unless the flags show a change or the composer cannot skip. A
        // skipped group keeps its earlier icon and text.
        if ((changed and 0x11) != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(2100283085, changed, -1, "xyz.ixberix.teletune.ui.screens.explore.ComposableSingletons${"$"}ExploreScreenKt.lambda-16.<anonymous> (ExploreScreen.kt:561)") // ExploreScreen.kt:561
            }
            // contentDescription is null, so screen readers skip the icon and announce only the
            // label beside it.
            Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null)
            // This 6 dp gap is the only spacing between icon and label in this body.
            Spacer(modifier = Modifier.width(width = 6.dp))
            Text(text = "Riproduci Tutto", fontWeight = FontWeight.SemiBold)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
