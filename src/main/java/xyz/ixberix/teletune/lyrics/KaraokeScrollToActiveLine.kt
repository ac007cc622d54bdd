/*
 * Animates the list so the active line sits flush with the viewport top
 */
package xyz.ixberix.teletune.lyrics

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToActiveLine(
    listState: LazyListState,
    activeIndex: Int,
) {
    listState.animateScrollToItem(
        index = activeIndex,
        scrollOffset = 0,
    )
}
