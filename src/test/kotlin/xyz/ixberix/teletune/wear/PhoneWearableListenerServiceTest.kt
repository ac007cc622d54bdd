/*
 * Robolectric tests of PhoneWearableListenerService and PhoneWearableSyncManager. The first test
 * passes hand-built MessageEvents straight to onMessageReceived and reads the results from the
 * player that AudioPlayerHolder gives. The second test adds tracks with retainedTracks and polls
 * the list the sync manager last sent.
 */
package xyz.ixberix.teletune.wear

import com.google.android.gms.wearable.MessageEvent
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import xyz.ixberix.teletune.appContext
import xyz.ixberix.teletune.download.TrackDownloadCoordinator
import xyz.ixberix.teletune.download.TrackDownloadCoordinatorHolder
import xyz.ixberix.teletune.idleMain
import xyz.ixberix.teletune.player.AudioPlayerHolder
import xyz.ixberix.teletune.resetSingletons
import xyz.ixberix.teletune.retainedTracks
import xyz.ixberix.teletune.waitUntil

@RunWith(RobolectricTestRunner::class)
class PhoneWearableListenerServiceTest {
    @Before
    fun reset() = resetSingletons()

    /**
     * Only the path and the data are read by the service in these tests. The data is the command's
     * UTF-8 bytes, and the node and request id are fixed values.
     */
    private fun message(path: String, text: String) = object : MessageEvent {
        override fun getPath() = path
        override fun getData() = text.toByteArray()
        override fun getSourceNodeId() = "watch"
        override fun getRequestId() = 1
    }

    @Test
    fun `commands from the watch drive the player and unknown ones change nothing`() {
        retainedTracks("a", "b", "c", seconds = 600)
        val player = AudioPlayerHolder.getOrCreate(appContext)
        val service = Robolectric.setupService(PhoneWearableListenerService::class.java)
        // The path defaults to the command path. A call below passes another path to check that
        // messages on other paths are dropped.
        fun send(command: String, path: String = "/teletune/command") = service.onMessageReceived(message(path, command))
        fun current() = player.currentTrack.value?.localId

        // The watch's list is the offline library, newest first: c, b, a.
        send("PLAY_ID:b")
        waitUntil { current() == "b" && player.exoPlayer.playWhenReady }
        send("TOGGLE_PLAY_PAUSE")
        waitUntil { !player.exoPlayer.playWhenReady }
        send("NEXT")
        // NEXT from b gives a because the queue order is c, b, a.
        waitUntil { current() == "a" }

        send("PLAY_ID:missing")
        send("SHUFFLE_EVERYTHING")
        send("NEXT", path = "/other")
        // No condition can show that nothing happened, so the test sleeps and then drains the main
        // looper. This gives any effect of the three ignored messages time to appear before the
        // asserts.
        Thread.sleep(300)
        idleMain(300)
        assertEquals("a", current())
        // The order is unchanged, so SHUFFLE_EVERYTHING did not reorder the queue.
        assertEquals(listOf("c", "b", "a"), player.playlist.value.map { it.localId })
    }

    @Test
    fun `the watch is sent the offline library, newest first, as it changes`() {
        val coordinator = TrackDownloadCoordinatorHolder.getOrCreate(appContext)
        // Retain only after the coordinator's startup recovery, as its own retains do (runPipeline joins it).
        val recovery = TrackDownloadCoordinator::class.java.getDeclaredField("recoveryJob")
            .apply { isAccessible = true }.get(coordinator) as Job
        waitUntil { recovery.isCompleted }
        retainedTracks("a", "b")
        // b was retained after a, so it comes first in the newest-first list.
        waitUntil { PhoneWearableSyncManager.lastSyncedTracks.map { it.localId } == listOf("b", "a") }
        // Only new tracks are added here, so the list must update without the test calling the
        // sync manager.
        retainedTracks("c")
        waitUntil { PhoneWearableSyncManager.lastSyncedTracks.map { it.localId } == listOf("c", "b", "a") }
    }
}
