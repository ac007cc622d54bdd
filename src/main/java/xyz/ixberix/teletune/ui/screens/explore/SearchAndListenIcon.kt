/*
 * Draws a 22 dp CloudDownload icon tinted with the theme's primary color and labelled "Cerca ed
 * ascolta" for accessibility. It is a composable block with no receiver that uses the same skip
 * and trace pattern as CancelTonalButtonLabel.
 */
package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object SearchAndListenIcon : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // With no receiver the mask is 0x3. A changed value of 0x2 while the composer is skipping
        // reuses the previous output through skipToGroupEnd; changed = 0x3, or a composer that is
        // not skipping, redraws.
        if ((changed and 0x3) != 0x2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-950295037, changed, -1, "xyz.ixberix.teletune.ui.screens.explore.ComposableSingletons${"$"}ExploreScreenKt.lambda-14.<anonymous> (ExploreScreen.kt:373)") // ExploreScreen.kt:373
            }
            Icon(imageVector = Icons.Default.CloudDownload, contentDescription = "Cerca ed ascolta", modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
