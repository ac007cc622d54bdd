/*
 * Tests AudioPlayer from AudioPlayerHolder by checking its queueState, currentTrack and the
 * ExoPlayer under it after each call. idleMain runs the main looper, and when given a duration it
 * advances Robolectric's clock, which the sleep timer follows. The tests cover a queue walked with
 * next, previous, seek and repeat, shuffle, edits from the queue sheet, and a cloud track that is
 * requested and then played once its file arrives. A sleep timer is extended, fades and pauses
 * playback.
 */
package xyz.ixberix.teletune.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import xyz.ixberix.teletune.appContext
import xyz.ixberix.teletune.domain.PlaybackRepeatMode
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.idleMain
import xyz.ixberix.teletune.localTrack
import xyz.ixberix.teletune.newTelegramFolder
import xyz.ixberix.teletune.resetSingletons
import xyz.ixberix.teletune.smart.SleepTimerPreset

// The sleep timer reads the wall clock: instrumenting its package puts it on Robolectric's clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["xyz.ixberix.teletune.smart"])
class AudioPlayerTest {

    private lateinit var player: AudioPlayer

    @Before
    fun setUp() {
        resetSingletons()
        newTelegramFolder()
        // idleMain lets the new player finish its setup on the main looper before a test uses it.
        player = AudioPlayerHolder.getOrCreate(appContext)
        idleMain()
    }

    private val current: String? get() = player.currentTrack.value?.localId

    @Test
    fun `a queue plays in order and next, previous and seek move through it`() {
        val a = localTrack("a")
        val b = localTrack("b")
        player.play(a, listOf(a, b))
        idleMain()
        assertEquals("a", current)
        assertEquals("a", player.exoPlayer.currentMediaItem?.mediaId)
        assertTrue(player.exoPlayer.playWhenReady)
        assertEquals(listOf("b"), player.queueState.value.upcomingTracks.map { it.localId })

        player.next()
        assertEquals("b", current)
        assertEquals(1, player.queueState.value.currentIndex)
        // At the last track with repeat off, next leaves b current.
        player.next()
        assertEquals("b", current)

        player.seekTo(4_000)
        assertEquals(4_000L, player.positionMs.value)
        assertEquals(4_000L, player.exoPlayer.currentPosition)
        // Four seconds in, previous restarts b at 0; only the following previous, from position 0,
        // goes back to a.
        player.previous()
        assertEquals("b", current)
        assertEquals(0L, player.exoPlayer.currentPosition)
        player.previous()
        assertEquals("a", current)

        // One toggle sets repeat to ALL, so previous from the first track wraps round to the last,
        // b.
        player.toggleRepeat()
        assertEquals(PlaybackRepeatMode.ALL, player.queueState.value.repeatMode)
        player.previous()
        assertEquals("b", current)

        player.togglePlayPause()
        assertFalse(player.exoPlayer.playWhenReady)
    }

    @Test
    fun `shuffle starts from the chosen track and plays each other track once`() {
        val tracks = (1..5).map { localTrack("t$it") }
        // The chosen track, t3 at index 2, plays first.
        player.playShuffled(tracks, tracks[2])
        idleMain()
        assertEquals("t3", current)
        assertTrue(player.queueState.value.isShuffleEnabled)

        val played = mutableListOf(current)
        repeat(4) {
            player.next()
            played += current
        }
        assertEquals(tracks.map { it.localId }.toSet(), played.toSet())
        // Once all five tracks have played with repeat off, nothing is next.
        assertNull(player.peekNextTrack())
    }

    @Test
    fun `the queue sheet's edits change what plays next`() {
        val tracks = (1..4).map { localTrack("q$it") }
        player.play(tracks[0], tracks)
        idleMain()
        // Indices count the whole queue, playing q1 included: q4 at 3 moves to 1, giving q1, q4,
        // q2, q3.
        player.moveQueueItem(3, 1)
        assertEquals(listOf("q4", "q2", "q3"), player.queueState.value.upcomingTracks.map { it.localId })
        // Index 1 is now q4, leaving q1, q2, q3.
        player.removeQueueItem(1)
        assertEquals(listOf("q2", "q3"), player.queueState.value.upcomingTracks.map { it.localId })
        player.enqueueNext(tracks[3])
        assertEquals("q4", player.peekNextTrack()?.localId)
        // enqueueNext put q4 straight after q1, so the queue is q1, q4, q2, q3 and index 2 is q2.
        player.playQueueItem(2)
        assertEquals("q2", current)
        player.clearUpcomingQueue()
        assertTrue(player.queueState.value.upcomingTracks.isEmpty())
    }

    @Test
    fun `a track without a local file is asked for and plays once it arrives`() {
        val requested = mutableListOf<Track>()
        player.onTrackRequested = { requested += it }
        // No retained path, only chat and message ids, so play asks onTrackRequested for the file
        // and shows the track as loading.
        val cloud = Track(localId = "tg_1_2", title = "Cloud", telegramChatId = 1, telegramMessageId = 2)
        player.play(cloud, listOf(cloud))
        idleMain()
        assertEquals(listOf(cloud), requested)
        assertEquals(cloud, player.loadingTrack.value)

        val arrived = localTrack("tg_1_2")
        // Handing over the downloaded copy clears loading and plays it under the same media id.
        player.onTrackDownloaded(cloud, arrived)
        idleMain()
        assertNull(player.loadingTrack.value)
        assertEquals(arrived.retainedPath, player.currentTrack.value?.retainedPath)
        assertEquals("tg_1_2", player.exoPlayer.currentMediaItem?.mediaId)
    }

    @Test
    fun `the sleep timer is extended, fades, pauses playback when it runs out and restores the volume`() {
        val a = localTrack("s", seconds = 2)
        player.play(a, listOf(a))
        idleMain()
        val timer = player.sleepTimerController
        timer.start(SleepTimerPreset.MINUTES_15)
        // Ten minutes left, extended by five: 15 of 20 minutes remain.
        idleMain(5 * 60_000L)
        timer.extend(5)
        idleMain(1_000L)
        assertEquals(20 * 60L, timer.state.value.totalSeconds)
        // With 5 minutes and 1 second already gone, this leaves about 29 seconds of the 20
        // minutes: the timer is still running and already fading.
        idleMain(14 * 60_000L + 30_000L)
        assertTrue(timer.state.value.isRunning)
        assertTrue(timer.state.value.isFading)
        assertTrue(player.exoPlayer.volume < 1f)

        // A further minute passes the end, so playback pauses and the volume goes back to 1.
        idleMain(60_000L)
        assertFalse(timer.state.value.isRunning)
        assertFalse(player.exoPlayer.playWhenReady)
        assertEquals(1f, player.exoPlayer.volume)
    }
}
