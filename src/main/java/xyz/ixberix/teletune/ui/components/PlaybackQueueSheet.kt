/*
 * Renders the playback queue as a modal bottom sheet: a header for the current track, then the
 * upcoming tracks as rows that can be played, removed or dragged to a new position. Reordering
 * works by adding drag deltas to one shared offset for the dragged row. Each time the offset
 * passes half a row height, onMoveTrackIndex is called with absolute queue indices and the offset
 * is pulled back by one row height, so the row stays under the finger while the list reorders
 * around it. A LaunchedEffect keyed on the dragged track id runs alongside the gesture. It scrolls
 * the list when the row nears the viewport edges and applies the same swap rule. draggedTrackId
 * and dragOffsetY are the state shared by the gesture callbacks, the scroll loop and the row
 * translation.
 */
package xyz.ixberix.teletune.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import xyz.ixberix.teletune.domain.PlaybackQueueState
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.ui.rememberAppHaptics

/**
 * Callbacks receive absolute queue positions. An upcoming track at position i maps to currentIndex
 * + 1 + i, so with currentIndex 3 the first upcoming track is 4.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaybackQueueSheet(
    queueState: PlaybackQueueState,
    onDismiss: () -> Unit,
    onPlayTrackIndex: (Int) -> Unit,
    onRemoveTrackIndex: (Int) -> Unit,
    onMoveTrackIndex: (Int, Int) -> Unit,
    onClearUpcoming: () -> Unit,
    isLoadingCurrentTrack: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val lazyListState = rememberLazyListState()
    val haptics = rememberAppHaptics()
    val density = LocalDensity.current

    // This is the step used for both the swap threshold and the offset correction. At density 2.0
    // it is 120 px, so a swap fires once the drag exceeds 60 px either way. It is recomputed only
    // when density changes.
    val itemHeightPx = remember(density) { with(density) { 60.dp.toPx() } }
    // The auto-scroll loop and the remembered drag lambdas outlive single recompositions. Reading
    // through rememberUpdatedState lets them see the list and index produced by each move rather
    // than the values captured when they started.
    val currentUpcomingList by rememberUpdatedState(queueState.upcomingTracks)
    val currentQueueIndex by rememberUpdatedState(queueState.currentIndex)

    // The callbacks are wrapped for the same reason, so the long-lived loop and lambdas always
    // invoke the latest ones.
    val onMoveTrackIndexUpdated by rememberUpdatedState(onMoveTrackIndex)
    val onRemoveTrackIndexUpdated by rememberUpdatedState(onRemoveTrackIndex)

    // Holds the localId of the row being dragged, or null when none is. It keys the auto-scroll
    // effect and selects which row gets translated.
    var draggedTrackId by remember { mutableStateOf<String?>(null) }
    // Pixel offset of the dragged row from its laid-out slot; positive values mean it is shown
    // below its slot.
    var dragOffsetY by remember { mutableFloatStateOf(0f) }

    // Auto-scrolls the list while the dragged track is near the viewport edges.
    LaunchedEffect(draggedTrackId) {
        // Changing the key cancels the previous loop. When the id becomes null, the new run
        // returns at once, so no scrolling happens without a drag.
        val trackId = draggedTrackId ?: return@LaunchedEffect
        val edgeThresholdPx = with(density) { 72.dp.toPx() }

        // The loop ends when the effect is cancelled or the drag ends or switches to another
        // track. Each pass runs at most one scroll step.
        while (isActive && draggedTrackId == trackId) {
            var scrollDelta = 0f

            // The position is looked up again every tick because swaps keep changing it.
            val currentUpcomingIndex = currentUpcomingList.indexOfFirst { it.localId == trackId }
            if (currentUpcomingIndex != -1) {
                // The list starts with two header items
                val listIndex = currentUpcomingIndex + 2
                val layoutInfo = lazyListState.layoutInfo
                // This is null when the dragged row is outside the visible window. In that case
                // nothing scrolls this tick, but the loop keeps polling.
                val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.index == listIndex }

                if (itemInfo != null) {
                    // The row's visual top is its layout offset plus the drag translation.
                    val itemTop = itemInfo.offset + dragOffsetY
                    val itemBottom = itemTop + itemInfo.size
                    
                    val viewportStart = layoutInfo.viewportStartOffset + edgeThresholdPx
                    val viewportEnd = layoutInfo.viewportEndOffset - edgeThresholdPx

                    if (itemTop < viewportStart) {
                        // Speed grows with how far the row reaches into the edge zone. With a 144
                        // px zone and a row top 72 px past the line, depth is 0.5, giving -7 px
                        // per tick. The clamp keeps each step between 2.8 and 35 px.
                        val depth = (viewportStart - itemTop) / edgeThresholdPx
                        val speed = depth.coerceIn(0.2f, 2.5f)
                        scrollDelta = -14f * speed
                    } else if (itemBottom > viewportEnd) {
                        val depth = (itemBottom - viewportEnd) / edgeThresholdPx
                        val speed = depth.coerceIn(0.2f, 2.5f)
                        scrollDelta = 14f * speed
                    }
                }
            } else {
                // The dragged track is no longer in the list
                break
            }

            if (scrollDelta != 0f) {
                lazyListState.scrollBy(scrollDelta)
                // Scrolling moves the slot but not the finger. Subtracting the scroll keeps the
                // row visually fixed while its distance from its slot grows, and that distance
                // drives the swaps below.
                dragOffsetY -= scrollDelta

                val qIndex = currentQueueIndex
                
                // Each pass moves the track down one place. With queue index 3 and upcoming
                // position 2, it moves 6 to 7. With a negative queue index, the upcoming position
                // is used directly. The loop stops at the last upcoming track.
                while (dragOffsetY > itemHeightPx * 0.5f) {
                    val curIdx = currentUpcomingList.indexOfFirst { it.localId == trackId }
                    if (curIdx != -1 && curIdx < currentUpcomingList.size - 1) {
                        val fromIndex = if (qIndex >= 0) qIndex + 1 + curIdx else curIdx
                        val toIndex = fromIndex + 1
                        onMoveTrackIndexUpdated(fromIndex, toIndex)
                        // The track now sits one slot lower, so one row height is taken back out
                        // of the offset.
                        dragOffsetY -= itemHeightPx
                        haptics.tap()
                    } else break
                }
                // Mirrors the downward case and stops at the first upcoming track, so a track is
                // never moved into the current or earlier slots.
                while (dragOffsetY < -itemHeightPx * 0.5f) {
                    val curIdx = currentUpcomingList.indexOfFirst { it.localId == trackId }
                    if (curIdx != -1 && curIdx > 0) {
                        val fromIndex = if (qIndex >= 0) qIndex + 1 + curIdx else curIdx
                        val toIndex = fromIndex - 1
                        onMoveTrackIndexUpdated(fromIndex, toIndex)
                        dragOffsetY += itemHeightPx
                        haptics.tap()
                    } else break
                }
            }
            // Roughly one tick per 60 Hz frame; the delay also lets recomposition apply each move
            // before the next check.
            delay(16)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        val queueSize = queueState.totalCount
        // The label uses the singular form only for exactly one track.
        val trackCountLabel = if (queueSize == 1) "1 brano in totale" else "$queueSize brani in totale"

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(
                        text = "Coda di riproduzione",
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = trackCountLabel,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The clear action appears only when there are upcoming tracks to clear.
                if (queueState.upcomingTracks.isNotEmpty()) {
                    TextButton(onClick = onClearUpcoming) {
                        ClearUpcomingLabel()
                    }
                }
            }

            HorizontalDivider(
                modifier = Modifier.padding(bottom = 16.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
            )

            // The height cap keeps the list scrolling inside the sheet, which is what gives the
            // edge auto-scroll something to scroll.
            LazyColumn(
                state = lazyListState,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item(key = "header_current") {
                    CurrentTrackHeader(
                        queueState = queueState,
                        isLoadingCurrentTrack = isLoadingCurrentTrack
                    )
                }

                item(key = "header_upcoming") {
                    UpcomingTracksHeader(queueState = queueState)
                }

                if (queueState.upcomingTracks.isEmpty()) {
                    item(key = "empty_upcoming") {
                        EmptyUpcomingPlaceholder()
                    }
                } else {
                    val currentIndex = queueState.currentIndex
                    // Keying by localId lets a row keep its remembered drag state while it moves
                    // between positions. LazyColumn requires keys to be unique, so two tracks
                    // sharing a localId would fail here.
                    itemsIndexed(
                        queueState.upcomingTracks,
                        key = { _, track -> track.localId }
                    ) { index, track ->
                        val absoluteIndex = currentIndex + 1 + index
                        val isDragging = draggedTrackId == track.localId
                        // The remembered drag lambda reads this so it sees whether this row is the
                        // dragged one now, not at creation.
                        val isDraggingRef by rememberUpdatedState(isDragging)

                        // Deltas are ignored unless this row is the one marked as dragged.
                        val draggableState = rememberDraggableState { delta ->
                            if (isDraggingRef) {
                                dragOffsetY += delta

                                // Swap with neighbours once the drag passes half an item
                                val qIndex = currentQueueIndex
                                // This applies the same half-row swap rule as the auto-scroll
                                // loop, but for finger movement.
                                while (dragOffsetY > itemHeightPx * 0.5f) {
                                    val curIdx = currentUpcomingList.indexOfFirst { it.localId == track.localId }
                                    if (curIdx != -1 && curIdx < currentUpcomingList.size - 1) {
                                        val fromIndex = if (qIndex >= 0) qIndex + 1 + curIdx else curIdx
                                        onMoveTrackIndexUpdated(fromIndex, fromIndex + 1)
                                        dragOffsetY -= itemHeightPx
                                        haptics.tap()
                                    } else break
                                }
                                while (dragOffsetY < -itemHeightPx * 0.5f) {
                                    val curIdx = currentUpcomingList.indexOfFirst { it.localId == track.localId }
                                    if (curIdx != -1 && curIdx > 0) {
                                        val fromIndex = if (qIndex >= 0) qIndex + 1 + curIdx else curIdx
                                        onMoveTrackIndexUpdated(fromIndex, fromIndex - 1)
                                        dragOffsetY += itemHeightPx
                                        haptics.tap()
                                    } else break
                                }
                            }
                        }

                        // The drag starts without waiting for touch slop. Starting sets the id and
                        // resets the offset. Stopping clears both, which also cancels the
                        // auto-scroll effect.
                        val dragHandleMod = Modifier.draggable(
                            state = draggableState,
                            orientation = Orientation.Vertical,
                            startDragImmediately = true,
                            onDragStarted = {
                                draggedTrackId = track.localId
                                dragOffsetY = 0f
                            },
                            onDragStopped = {
                                draggedTrackId = null
                                dragOffsetY = 0f
                            }
                        )

                        // The raised z-index draws the dragged row over its neighbours. The
                        // graphicsLayer translation moves it only visually, so the list layout is
                        // unaffected.
                        val dragModifier = if (isDragging) {
                            Modifier
                                .zIndex(1f)
                                .graphicsLayer {
                                    translationY = dragOffsetY
                                }
                        } else {
                            Modifier
                        }

                        // Tapping a row plays the track at the same absolute index the remove
                        // button uses.
                        QueueTrackRow(
                            indexInQueue = absoluteIndex,
                            track = track,
                            onPlay = { onPlayTrackIndex(absoluteIndex) },
                            onRemove = { onRemoveTrackIndexUpdated(absoluteIndex) },
                            dragHandleModifier = dragHandleMod,
                            isDragging = isDragging,
                            modifier = dragModifier
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one queue entry. The whole surface plays the track on tap, while the remove button and
 * drag handle are separate targets inside it. While dragging, the row switches to a higher
 * container color and gains elevation and a shadow so it stands out from the rows it passes.
 */
@Composable
internal fun QueueTrackRow(
    indexInQueue: Int,
    track: Track,
    onPlay: () -> Unit,
    onRemove: () -> Unit,
    dragHandleModifier: Modifier = Modifier,
    isDragging: Boolean = false,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(14.dp)
    val rowContainerColor = if (isDragging) {
        MaterialTheme.colorScheme.surfaceContainerHighest
    } else {
        MaterialTheme.colorScheme.surfaceContainerHigh
    }

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onPlay),
        shape = shape,
        color = rowContainerColor,
        tonalElevation = if (isDragging) 6.dp else 0.dp,
        shadowElevation = if (isDragging) 8.dp else 0.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed-width position number keeps thumbnails aligned whether the number has one
            // or two digits.
            Text(
                text = indexInQueue.toString(),
                modifier = Modifier.width(22.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold
            )

            TrackThumbnail(
                artworkUrl = track.artworkUrl,
                modifier = Modifier.size(40.dp)
            )

            Spacer(Modifier.width(10.dp))

            // Weight 1 gives the text column all remaining width, so long titles and artists are
            // cut with an ellipsis on one line.
            Column(Modifier.weight(1f)) {
                Text(
                    text = track.title,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = track.artist ?: "Telegram Music",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            IconButton(
                onClick = onRemove,
                modifier = Modifier.size(36.dp)
            ) {
                TrackRemoveIcon()
            }

            // The drag modifier is attached only to the handle box, so reordering can start only
            // from the handle.
            Box(
                modifier = dragHandleModifier.size(36.dp),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Rounded.DragHandle,
                    contentDescription = "Trascina per riordinare",
                    modifier = Modifier.size(20.dp),
                    tint = if (isDragging) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                )
            }
        }
    }
}

/**
 * Shows a rounded square that loads the artwork with Coil when a URL is present. A null, empty or
 * whitespace-only URL shows a music note icon on the same background instead.
 */
@Composable
internal fun TrackThumbnail(
    artworkUrl: String?,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest),
        contentAlignment = Alignment.Center
    ) {
        if (!artworkUrl.isNullOrBlank()) {
            // Crop fills the square without letterboxing. The image has no content description
            // because the row text already names the track.
            AsyncImage(
                model = artworkUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize()
            )
        } else {
            Icon(
                imageVector = Icons.Rounded.MusicNote,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                modifier = Modifier.size(20.dp)
            )
        }
    }
}
