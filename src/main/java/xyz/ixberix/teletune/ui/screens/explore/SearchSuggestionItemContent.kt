/*
 * Renders one search suggestion in a lazy list as a full-width surface with 16 dp rounded corners,
 * picking it by index. Tapping anywhere on the surface submits the suggestion's query through
 * onSearchSubmit, and the same callback is also passed to SearchSuggestionSurfaceContent for the
 * inner content.
 */
package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.domain.SearchSuggestion

class SearchSuggestionItemContent(
    private val items: List<SearchSuggestion>,
    private val onSearchSubmit: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth().clickable { onSearchSubmit(item.query) },
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceContainer,
        ) {
            SearchSuggestionSurfaceContent(item, onSearchSubmit)
        }
    }
}
