/*
 * Covers TrackDownloadCoordinator from TrackDownloadCoordinatorHolder, with a folder from
 * newTelegramFolder and setNetwork choosing Wi-Fi or mobile data. A cloud track downloads into the
 * library and its TDLib progress reaches 1. Mobile data with the Wi-Fi-only preference on refuses
 * downloads. enqueuePlaylist retains both tracks of a playlist read back from the database. For
 * both playOrDownload and playShuffled, a later tap on a track on disk is not overtaken by an
 * earlier tap's cache check.
 */
package xyz.ixberix.teletune.download

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.ixberix.teletune.appContext
import xyz.ixberix.teletune.botTracks
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.newTelegramFolder
import xyz.ixberix.teletune.player.AudioPlayerHolder
import xyz.ixberix.teletune.resetSingletons
import xyz.ixberix.teletune.retainedTracks
import xyz.ixberix.teletune.setNetwork
import xyz.ixberix.teletune.telegram.TdLibEngineHolder
import xyz.ixberix.teletune.waitUntil

@RunWith(RobolectricTestRunner::class)
class TrackDownloadCoordinatorTest {

    private lateinit var folder: File

    @Before
    fun setUp() {
        resetSingletons()
        folder = newTelegramFolder()
    }

    @Test
    fun `downloading a cloud track retains it offline and reports progress`() {
        setNetwork(wifi = true)
        val track = botTracks(folder, "Artist - Song").single()
        val coordinator = TrackDownloadCoordinatorHolder.getOrCreate(appContext)
        val pending = coordinator.download(track, silent = true)
        // The download can finish before this line, so either the id is listed in progress or the
        // deferred has already completed.
        assertTrue(track.localId in coordinator.inProgress.value || pending.isCompleted)

        val retained = runBlocking { pending.await() }!!
        assertTrue(coordinator.library.isAvailableOffline(retained))
        assertEquals(listOf(track.localId), runBlocking { coordinator.library.getOfflineTracks() }.map { it.localId })
        // The engine's progress map holds 1 for the file once the download is done.
        assertEquals(1f, TdLibEngineHolder.getOrCreate(appContext).fileDownloads.value[track.telegramFileId])
        // inProgress is cleared some time after await returns, so it is polled.
        waitUntil { track.localId !in coordinator.inProgress.value }
    }

    @Test
    fun `with Wi-Fi-only on and mobile data the download is refused`() {
        setNetwork(wifi = false)
        val track = botTracks(folder, "Artist - Song").single()
        val coordinator = TrackDownloadCoordinatorHolder.getOrCreate(appContext)
        assertFalse(coordinator.isDownloadAllowed(showToast = false))
        // A refused download completes with null instead of failing.
        assertNull(runBlocking { coordinator.download(track, silent = true).await() })

        // commit writes the preference synchronously, so the next check already sees Wi-Fi-only
        // turned off.
        appContext.getSharedPreferences("teletune_auth", 0).edit().putBoolean("download_only_wifi", false).commit()
        assertTrue(coordinator.isDownloadAllowed(showToast = false))
    }

    @Test
    fun `a playlist's download runs the worker for each track read from the database`() {
        setNetwork(wifi = true)
        val coordinator = TrackDownloadCoordinatorHolder.getOrCreate(appContext)
        val tracks = runBlocking {
            val playlist = coordinator.library.createPlaylist("Serata", null)
            botTracks(folder, "A - One", "B - Two").forEach { coordinator.library.addTrackToPlaylist(playlist.id, it) }
            coordinator.library.getPlaylistTracks(playlist.id)
        }
        // Tracks read back from the playlist carry no Telegram file id, so the downloads start
        // without one.
        assertTrue(tracks.all { it.telegramFileId == null })
        coordinator.enqueuePlaylist(tracks)
        // Both tracks have to be offline within 20 seconds.
        waitUntil(20_000) { runBlocking { coordinator.library.getOfflineTracks() }.size == 2 }
        waitUntil { coordinator.downloads.value.isEmpty() }
    }

    @Test
    fun `a tap on a track on disk wins over an older tap's pending cache check, in play and shuffle`() {
        setNetwork(wifi = false)
        val cloud = botTracks(folder, "Artist - Song").single()
        // Complete in TDLib's cache though not retained, so its cache check lets it play.
        assertNotNull(runBlocking { TdLibEngineHolder.getOrCreate(appContext).downloadAudioAsync(cloud.telegramFileId!!, cloud) })
        val onDisk = retainedTracks("d").single()
        val coordinator = TrackDownloadCoordinatorHolder.getOrCreate(appContext)
        val player = AudioPlayerHolder.getOrCreate(appContext)
        val tracks = listOf(cloud, onDisk)
        val shown = mutableListOf<String?>()
        // Records on Main every track the player shows, so even a brief switch to the cloud track
        // is caught.
        val watch = CoroutineScope(Dispatchers.Main).launch { player.currentTrack.collect { shown += it?.localId } }
        for (tap in listOf<(Track) -> Unit>({ coordinator.playOrDownload(it, tracks) }, { coordinator.playShuffled(tracks, it) })) {
            // The cloud tap comes first and the disk tap right after it, while the cloud tap's
            // cache check is still pending.
            tap(cloud)
            tap(onDisk)
            // Paused on the track on disk, so that only a tap could change the track.
            player.togglePlayPause()
            // Only what is shown after the pause counts.
            shown.clear()
            // The older tap's cache check ends well within this wait.
            val checked = System.currentTimeMillis() + 2_000
            waitUntil { System.currentTimeMillis() > checked }
            assertEquals("d", player.currentTrack.value?.localId)
            assertFalse(cloud.localId in shown)
        }
        watch.cancel()
    }
}
