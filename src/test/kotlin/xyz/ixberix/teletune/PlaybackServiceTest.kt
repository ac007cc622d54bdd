package xyz.ixberix.teletune

import androidx.media3.session.MediaBrowser
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    @Before
    fun reset() = resetSingletons()

    private fun <T> ListenableFuture<T>.await(): T {
        waitUntil { isDone }
        return get()
    }

    @Test
    fun `the session handed to controllers browses the root's categories and a playlist's tracks`() {
        val tracks = retainedTracks("a", "b")
        val playlist = runBlocking {
            library.createPlaylist("Preferiti", null).also { p -> tracks.reversed().forEach { library.addTrackToPlaylist(p.id, it) } }
        }
        val service = Robolectric.setupService(PlaybackService::class.java)
        val browser = MediaBrowser.Builder(appContext, service.sessions.single().token).buildAsync().await()

        val root = browser.getLibraryRoot(null).await().value!!
        val categories = browser.getChildren(root.mediaId, 0, 10, null).await().value!!
        assertEquals(listOf("Libreria Offline", "Playlist", "Recenti"), categories.map { it.mediaMetadata.title.toString() })

        val playlists = browser.getChildren(categories[1].mediaId, 0, 10, null).await().value!!
        assertEquals(listOf("Preferiti"), playlists.map { it.mediaMetadata.title.toString() })
        val items = browser.getChildren(playlists[0].mediaId, 0, 10, null).await().value!!
        assertEquals(listOf("Song b", "Song a"), items.map { it.mediaMetadata.title.toString() })
        assertEquals("playlist/${playlist.id}", playlists[0].mediaId)
        browser.release()
    }
}
