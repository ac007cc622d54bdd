package xyz.ixberix.teletune.lyrics

internal suspend fun scrollToActiveLine(
    listState: androidx.compose.foundation.lazy.LazyListState,
    activeIndex: Int,
) {
    // Offset 0 aligns the active line with the viewport's top.
    listState.animateScrollToItem(
        index = activeIndex,
        scrollOffset = 0,
    )
}
