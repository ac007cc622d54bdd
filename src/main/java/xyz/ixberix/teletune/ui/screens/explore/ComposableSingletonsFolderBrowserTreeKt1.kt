package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsFolderBrowserTreeKt1 : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // With no receiver, only the 0x3 flag bits decide skipping. A skipped group keeps the icon
        // already shown.
        if ((changed and 0x3) != 0x2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1752764919, changed, -1, "xyz.ixberix.teletune.ui.screens.explore.ComposableSingletons${"$"}FolderBrowserTreeKt.lambda-1.<anonymous> (FolderBrowserTree.kt:113)") // FolderBrowserTree.kt:113
            }
            // This 20 dp icon carries its own description because it is the only content of this
            // body, with no text label beside it.
            Icon(imageVector = Icons.Default.PlayArrow, contentDescription = "Riproduci cartella", modifier = Modifier.size(20.dp))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
