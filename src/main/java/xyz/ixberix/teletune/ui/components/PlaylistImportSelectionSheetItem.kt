/*
 * Builds the per-index content lambda for a lazy list of import candidates. Each call reads the
 * entry at that index, shades its card by selection state, and on tap writes a new list into the
 * shared state with that entry's flag flipped.
 */
package xyz.ixberix.teletune.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.domain.ExternalPlaylistItem

/**
 * Item content for the list in [PlaylistImportSelectionSheet]: one card per entry of [items],
 * highlighted while selected. Tapping a card flips its [ExternalPlaylistItem.isSelected] flag in [itemsDelegate].
 */
internal fun PlaylistImportSelectionSheetItem(
    items: List<ExternalPlaylistItem>,
    itemsDelegate: MutableState<List<ExternalPlaylistItem>>
): @Composable LazyItemScope.(index: Int) -> Unit {
    // The index must be a valid position in items, or the lookup throws.
    return { index ->
        val item = items[index]

        val cardShape = RoundedCornerShape(14.dp)
        val cardColors = if (item.isSelected) {
            MaterialTheme.colorScheme.surfaceContainerHigh
        } else MaterialTheme.colorScheme.surfaceContainer
        val cardModifier = Modifier.fillMaxWidth()
        // Keyed on item, so once a toggle yields a changed copy, a fresh handler captures the new
        // value.
        val onClick = remember(item) {
            {
                // Matching uses equality, so any identical entries would all flip together;
                // assigning a new list is what notifies state readers.
                itemsDelegate.value = itemsDelegate.value.map {
                    if (it == item) it.copy(isSelected = !it.isSelected) else it
                }
            }
        }
        Surface(
            modifier = cardModifier.clickable(onClick = onClick),
            shape = cardShape,
            color = cardColors,
            content = {
                PlaylistItemContent(
                    item = item,
                    selectedItem = itemsDelegate
                )
            }
        )
    }
}
