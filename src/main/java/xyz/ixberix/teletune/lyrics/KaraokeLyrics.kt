/*
 * Displays synced lyrics in a LazyColumn that follows the playback position. On each
 * recomposition, the active line is the last line that has already started, found by
 * LrcParser.activeIndex. One effect records the list's scroll interactions into isUserInteracting,
 * and another scrolls to the active line when it changes. KaraokeLineItem draws each row, and
 * tapping a row calls onSeekTo.
 */
package xyz.ixberix.teletune.lyrics

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Synced lyrics that follow playback: the active line is highlighted and scrolled to, unless the
 * user is scrolling; tapping a line seeks to it.
 */
@Composable
fun KaraokeLyrics(lines: List<LrcLine>, positionMs: Long, onSeekTo: (Long) -> Unit, modifier: Modifier = Modifier) {
    // The list state is remembered across recompositions, so the scroll position survives position
    // updates.
    val listState = rememberLazyListState()
    // This flag is shared between the interaction collector, the auto-scroll effect and the item
    // content.
    val isUserInteracting = remember { mutableStateOf(false) }
    val activeIndex = LrcParser.activeIndex(lines, positionMs)
    // Keyed on listState, so the collector starts once and does not restart on every position
    // tick.
    LaunchedEffect(listState) {
        listState.interactionSource.interactions.collect(KaraokeUserInteractionCollector(isUserInteracting))
    }
    // The effect restarts only when the active index changes, not on every position update. It
    // does nothing before the first line starts (index -1) or while the user is scrolling.
    LaunchedEffect(activeIndex) {
        if (activeIndex >= 0 && !isUserInteracting.value) scrollToActiveLine(listState, activeIndex)
    }
    val content = KaraokeItemContent(lines, activeIndex, onSeekTo, isUserInteracting)
    LazyColumn(state = listState, modifier = modifier) {
        items(
            count = lines.size,
            key = KaraokeItemKey({ index, line -> "$index@${line.timestampMs}" }, lines),
            contentType = KaraokeItemType(lines),
        ) { index -> content(this, index) }
    }
}

/** One lyric line: the active one large and in the primary colour, past ones dimmed. */
@Composable
internal fun KaraokeLineItem(line: LrcLine, isActive: Boolean, isPast: Boolean, onClick: () -> Unit) {
    // A line with no text, such as an instrumental break, is shown as a note symbol so the row
    // still has height and can be tapped.
    Text(
        text = line.text.ifEmpty { "♪" },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        textAlign = TextAlign.Center,
        fontSize = if (isActive) 22.sp else 17.sp,
        fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
        color = when {
            // The active line takes precedence, so it is never shown dimmed.
            isActive -> MaterialTheme.colorScheme.primary
            // Past lines keep their normal size and only fade to 60% opacity.
            isPast -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
            else -> MaterialTheme.colorScheme.onSurface
        },
    )
}
