/*
 * Renders a caption above a horizontally scrolling row with one filter chip per TrackSortOrder
 * entry. The chip whose entry equals the current sortOrder is shown selected. Clicking a chip only
 * reports its entry through onSortOrderChange, so the caller must store the new order and pass it
 * back for the selection to move. Being an extension on LazyItemScope, it can only be called from
 * inside a lazy list item.
 */
package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.ui.screens.library.TrackSortOrder

/** The horizontal sort-order chip row, shown as an item of the explore list. */
@Composable
internal fun LazyItemScope.ExploreSortOrderRow(
    sortOrder: TrackSortOrder,
    onSortOrderChange: (TrackSortOrder) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "ORDINAMENTO",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )

        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips follow the declaration order of the TrackSortOrder entries, so reordering the
            // enum reorders the row.
            for (order in TrackSortOrder.entries) {
                item {
                    FilterChip(
                        selected = sortOrder == order,
                        onClick = { onSortOrderChange(order) },
                        label = { Text(text = order.label) },
                        leadingIcon = if (order == TrackSortOrder.LAST_PLAYED) {
                            { Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null) }
                        } else {
                            // Only LAST_PLAYED gets a leading play icon; every other entry has no
                            // icon.
                            null
                        },
                        shape = RoundedCornerShape(12.dp),
                    )
                }
            }
        }
    }
}
