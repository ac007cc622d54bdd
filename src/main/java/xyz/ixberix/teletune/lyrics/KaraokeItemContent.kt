/*
 * Renders one lyric line in a lazy list, marking it active or past relative to activeIndex; a
 * click seeks to the line's timestamp and clears isUserInteracting
 */
package xyz.ixberix.teletune.lyrics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class KaraokeItemContent(
    private val items: List<LrcLine>,
    private val activeIndex: Int,
    private val onSeekTo: (Long) -> Unit,
    private val isUserInteracting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val line = items[index]
        val isActive = index == activeIndex
        // An activeIndex of -1 marks nothing as past; with activeIndex 3, indices 0 to 2 are past
        val isPast = activeIndex != -1 && index < activeIndex
        val onClick = remember(onSeekTo, line) {
            {
                onSeekTo(line.timestampMs)
                isUserInteracting.value = false
            }
        }

        KaraokeLineItem(
            line = line,
            isActive = isActive,
            isPast = isPast,
            onClick = onClick,
        )
    }
}
