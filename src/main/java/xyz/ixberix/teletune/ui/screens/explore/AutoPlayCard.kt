/*
 * A two-option toggle for auto-play, drawn as a rounded container holding two equal-width
 * segments. Each segment reports its fixed value through onToggleAutoPlay when tapped. The
 * highlight comes only from state.autoPlayEnabled, so the card shows whatever value the caller
 * stores.
 */
package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item's content.
 */
@Composable
internal fun LazyItemScope.AutoPlayCard(
    state: ExploreUiState,
    onToggleAutoPlay: (Boolean) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // Both segments use weight(1f) from this Row's scope, so each gets half the width left
        // after the 4.dp padding and 4.dp gap.
        Row(
            modifier = Modifier.padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The active segment is highlighted, the other one stays transparent
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onToggleAutoPlay(true) },
                shape = RoundedCornerShape(12.dp),
                color = if (state.autoPlayEnabled)
                    MaterialTheme.colorScheme.primaryContainer
                else
                    Color.Transparent,
            ) {
                AutoPlayOnLabel(state)
            }

            // This color condition is the exact opposite of the first segment's, so exactly one
            // segment is highlighted at any time. Tapping the segment that is already active still
            // calls the callback with the value it already has.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onToggleAutoPlay(false) },
                shape = RoundedCornerShape(12.dp),
                color = if (!state.autoPlayEnabled)
                    MaterialTheme.colorScheme.primaryContainer
                else
                    Color.Transparent,
            ) {
                AutoPlayOffLabel(state)
            }
        }
    }
}
