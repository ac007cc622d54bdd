package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsExploreScreenKt9 : Function3<@[ParameterName("\$this\$FilledTonalButton")] RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // This uses the same skip rule as the other button bodies. When skipped, skipToGroupEnd
        // leaves the earlier icon, spacer and label in place.
        if ((changed and 0x11) != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-777128789, changed, -1, "xyz.ixberix.teletune.ui.screens.explore.ComposableSingletons${"$"}ExploreScreenKt.lambda-17.<anonymous> (ExploreScreen.kt:571)") // ExploreScreen.kt:571
            }
            // The icon is decorative: its description is null, so accessibility services read only
            // the label text.
            Icon(imageVector = Icons.Default.Shuffle, contentDescription = null)
            // This is the same 6 dp gap as in ComposableSingletonsExploreScreenKt8.
            Spacer(modifier = Modifier.width(width = 6.dp))
            Text(text = "Casuale", fontWeight = FontWeight.SemiBold)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
