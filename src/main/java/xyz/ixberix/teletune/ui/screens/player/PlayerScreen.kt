/*
 * Shows the full player as a modal bottom sheet. It combines PlayerViewModel's uiState (track,
 * play state, duration, lyrics, sleep timer) with the AudioPlayer flows for position, queue and
 * loading track. User actions go to the view model, except in the sleep timer sheet, which drives
 * audioPlayer.sleepTimerController directly. The queue and sleep timer sheets are separate bottom
 * sheets; local flags open them and their onDismiss resets the flags. While the slider is dragged
 * the seek target is held locally in seekingTo, and it reaches the view model only when the drag
 * ends.
 */
package xyz.ixberix.teletune.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import xyz.ixberix.teletune.domain.PlaybackRepeatMode
import xyz.ixberix.teletune.domain.formatSeconds
import xyz.ixberix.teletune.lyrics.KaraokeLyrics
import xyz.ixberix.teletune.player.AudioPlayer
import xyz.ixberix.teletune.smart.SleepTimerController
import xyz.ixberix.teletune.ui.SleepTimerExtendButtons
import xyz.ixberix.teletune.ui.SleepTimerPresetButtons
import xyz.ixberix.teletune.ui.components.PlaybackQueueSheet

/** The full player, opened from the mini player: controls, position, queue, lyrics and sleep timer. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(viewModel: PlayerViewModel, audioPlayer: AudioPlayer, onDismiss: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    val positionMs by audioPlayer.positionMs.collectAsState()
    val queueState by audioPlayer.queueState.collectAsState()
    val loadingTrack by audioPlayer.loadingTrack.collectAsState()
    // This is non-null only while the user drags the slider. It overrides positionMs, so playback
    // updates don't move the thumb under the finger.
    var seekingTo by remember { mutableStateOf<Float?>(null) }
    // These flags are remembered, so they start false again whenever PlayerScreen re-enters
    // composition.
    var showQueue by remember { mutableStateOf(false) }
    var showSleepTimer by remember { mutableStateOf(false) }
    var showLyrics by remember { mutableStateOf(false) }
    val track = state.currentTrack
    // A positive duration from the view model wins; otherwise the track's own seconds are used.
    // For example, 0 and 215 s give 215000 ms, and with no track at all the result is 0.
    val durationMs = state.durationMs.takeIf { it > 0 } ?: ((track?.durationSeconds ?: 0L) * 1000L)

    // skipPartiallyExpanded opens the sheet straight to full height. Dismissing it by drag or
    // scrim calls onDismiss, just like the close button.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        dragHandle = PlayerSheetContent.dragHandle,
    ) {
        // The column scrolls because the lyrics block can add 300 dp below the controls.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth()) { IconButton(onClick = onDismiss, content = PlayerSheetContent.closeIcon) }
            Box(
                modifier = Modifier.size(220.dp).clip(RoundedCornerShape(24.dp)).background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.MusicNote, contentDescription = null, modifier = Modifier.size(72.dp))
                // The note icon stays underneath. When artworkUrl is set, the cropped image is
                // laid over it at the same 220 dp.
                track?.artworkUrl?.let { AsyncImage(model = it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(220.dp)) }
            }
            Text(track?.title ?: "Nessun brano", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(track?.artist ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // A small spinner shows while the player reports a track still loading.
            if (loadingTrack != null) CircularProgressIndicator(modifier = Modifier.size(24.dp))
            // positionMs is clamped to durationMs so the thumb never passes the end. The range top
            // is at least 1, so an unknown duration gives 0..1 rather than an empty 0..0. On
            // release the dragged value goes to seekTo as milliseconds, and seekingTo is cleared
            // so the thumb follows playback again.
            Slider(
                value = seekingTo ?: positionMs.coerceAtMost(durationMs).toFloat(),
                onValueChange = { seekingTo = it },
                onValueChangeFinished = {
                    seekingTo?.let { viewModel.seekTo(it.toLong()) }
                    seekingTo = null
                },
                valueRange = 0f..durationMs.coerceAtLeast(1L).toFloat(),
                modifier = Modifier.fillMaxWidth(),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Integer division drops the remainder before formatting, so 61999 ms becomes 61
                // seconds.
                Text(formatSeconds(positionMs / 1000), style = MaterialTheme.typography.labelMedium)
                Text(formatSeconds(durationMs / 1000), style = MaterialTheme.typography.labelMedium)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shuffle and repeat state come from queueState, not the view model. The tint is
                // primary only while shuffle is on.
                IconButton(onClick = viewModel::toggleShuffle) {
                    Icon(
                        Icons.Filled.Shuffle,
                        contentDescription = "Casuale",
                        tint = if (queueState.isShuffleEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(onClick = viewModel::previous, content = PlayerSheetContent.previousIcon)
                IconButton(
                    onClick = viewModel::togglePlayPause,
                    modifier = Modifier.size(64.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
                ) {
                    Icon(
                        if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (state.isPlaying) "Pausa" else "Riproduci",
                        tint = MaterialTheme.colorScheme.onPrimary,
                        modifier = Modifier.size(36.dp),
                    )
                }
                IconButton(onClick = viewModel::next, content = PlayerSheetContent.nextIcon)
                // The RepeatOne icon appears only for ONE. Any mode other than OFF is tinted
                // primary, so another enabled mode shows the plain Repeat icon in primary.
                IconButton(onClick = viewModel::toggleRepeat) {
                    Icon(
                        if (queueState.repeatMode == PlaybackRepeatMode.ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                        contentDescription = "Ripeti",
                        tint = if (queueState.repeatMode == PlaybackRepeatMode.OFF) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { showQueue = true }) { Text("Coda") }
                // Lyrics toggle inline below the controls rather than opening a sheet.
                TextButton(onClick = { showLyrics = !showLyrics }) { Text("Testo") }
                TextButton(onClick = { showSleepTimer = true }) {
                    // While a timer runs, the label adds the remaining time from the view model
                    // state.
                    Text(if (state.isSleepTimerRunning) "Timer ${formatSeconds(state.sleepTimerRemainingSeconds)}" else "Timer")
                }
            }
            if (showLyrics) {
                val lyrics = state.currentLyrics
                // Loading is checked first, so the spinner shows even if an older result is still
                // in currentLyrics. Synced lyrics get the live position and seekTo. Any other
                // result falls back to plainLyrics, which shows as empty text when null.
                when {
                    state.isLyricsLoading -> CircularProgressIndicator()
                    lyrics == null -> Text("Testo non disponibile", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    lyrics.isSynced -> KaraokeLyrics(lyrics.parsedLines, positionMs, viewModel::seekTo, Modifier.fillMaxWidth().height(300.dp))
                    else -> Text(lyrics.plainLyrics.orEmpty(), textAlign = TextAlign.Center)
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // Both sheets are composed outside the player sheet, so they open as separate modal sheets
    // over it.
    if (showQueue) {
        PlaybackQueueSheet(
            queueState = queueState,
            onDismiss = { showQueue = false },
            onPlayTrackIndex = viewModel::playQueueItem,
            onRemoveTrackIndex = viewModel::removeQueueItem,
            onMoveTrackIndex = viewModel::moveQueueItem,
            onClearUpcoming = viewModel::clearUpcomingQueue,
            isLoadingCurrentTrack = loadingTrack != null,
        )
    }
    if (showSleepTimer) {
        // The controller comes straight from audioPlayer. The state is passed only so the sheet
        // can show whether a timer runs and how long is left.
        SleepTimerSheet(audioPlayer.sleepTimerController, state, onDismiss = { showSleepTimer = false })
    }
}

/** Presets start the timer; while it runs it can be extended by 5 minutes or cancelled. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun SleepTimerSheet(controller: SleepTimerController, state: PlayerUiState, onDismiss: () -> Unit) {
    // The presets are always offered, even while a timer runs, and they receive onDismiss. The
    // extend buttons and the remaining-time line appear only while the timer is running.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Timer di spegnimento", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            if (state.isSleepTimerRunning) {
                Text("La musica si ferma tra ${formatSeconds(state.sleepTimerRemainingSeconds)}")
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                SleepTimerPresetButtons(controller, onDismiss)
            }
            if (state.isSleepTimerRunning) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    SleepTimerExtendButtons(controller)
                }
            }
        }
    }
}
