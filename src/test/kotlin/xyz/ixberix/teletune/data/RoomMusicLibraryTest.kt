/*
 * Exercises RoomMusicLibrary against the database from DatabaseProvider and a PrivateAudioStore on
 * the app context. One test follows a playlist's name and track order through a repeated add, a
 * move, a removal and deletion. One follows a download from retain, which copies it into the
 * store's root and lists it offline, to removeOfflineCopy, which deletes the file but keeps the
 * row. One checks that rows whose file is gone are demoted and that files without a row are taken
 * back in.
 */
package xyz.ixberix.teletune.data

import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.ixberix.teletune.appContext
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.resetSingletons
import xyz.ixberix.teletune.writeWav

@RunWith(RobolectricTestRunner::class)
class RoomMusicLibraryTest {

    private lateinit var library: RoomMusicLibrary

    @Before
    fun setUp() {
        resetSingletons()
        library = RoomMusicLibrary(DatabaseProvider.get(appContext), PrivateAudioStore(appContext))
    }

    private fun track(id: String) = Track(localId = id, title = "Title $id", artist = "Artist")

    @Test
    fun `a playlist keeps its tracks in order through moves and removals`(): Unit = runBlocking {
        // The name is given with spaces around it; the playlist list shows it trimmed to "Road
        // trip".
        val playlist = library.createPlaylist("  Road trip ", "#FF2A6D")
        listOf("a", "b", "c").forEach { library.addTrackToPlaylist(playlist.id, track(it)) }
        // Adding "a" a second time still leaves a, b, c, so a duplicate is not appended.
        library.addTrackToPlaylist(playlist.id, track("a"))

        assertEquals(listOf("Road trip"), library.observePlaylists().first().map { it.name })
        assertEquals(listOf("a", "b", "c"), library.getPlaylistTracks(playlist.id).map { it.localId })

        // Moving index 0 to index 2 takes a out and puts it last: a, b, c becomes b, c, a.
        library.moveTrackInPlaylist(playlist.id, 0, 2)
        assertEquals(listOf("b", "c", "a"), library.observePlaylistTracks(playlist.id).first().map { it.localId })

        library.removeTrackFromPlaylist(playlist.id, "c")
        assertEquals(listOf("b", "a"), library.getPlaylistTracks(playlist.id).map { it.localId })

        library.deletePlaylist(playlist.id)
        assertTrue(library.getPlaylists().isEmpty())
    }

    @Test
    fun `a retained download is offline until its copy is removed`(): Unit = runBlocking {
        val download = writeWav(File(appContext.cacheDir, "tdlib/song.wav"))
        val retained = library.retain(track("t1").copy(mimeType = "audio/wav"), download.absolutePath)

        val stored = File(retained.retainedPath!!)
        assertTrue(stored.isFile)
        // Canonical paths are compared, so the copy must sit directly in the store root even if
        // either path goes through a link.
        assertEquals(PrivateAudioStore(appContext).storeRoot.canonicalFile, stored.canonicalFile.parentFile)
        assertEquals(download.length(), retained.fileSizeBytes)
        assertEquals(listOf("t1"), library.observeOfflineTracks().first().map { it.localId })
        assertTrue(library.isAvailableOffline(retained))

        library.removeOfflineCopy("t1")
        assertFalse(stored.exists())
        assertTrue(library.observeOfflineTracks().first().isEmpty())
        // The row outlives its copy and is still readable by id.
        assertEquals("Title t1", library.getTrack("t1")!!.title)
    }

    @Test
    fun `rows whose private file is gone are demoted and orphan files are recovered`(): Unit = runBlocking {
        val retained = library.retain(track("t2"), writeWav(File(appContext.cacheDir, "x.wav")).absolutePath)
        File(retained.retainedPath!!).delete()
        // The returned count is the number of rows demoted, here only t2's.
        assertEquals(1, library.demoteInvalidOfflineRows())
        assertFalse(library.getTrack("t2")!!.availableOffline)

        val orphan = writeWav(File(PrivateAudioStore(appContext).storeRoot, "lost-song.wav"))
        library.recoverOrphanAudioFiles()
        // The recovered row's id is "rec_" plus the file name without its extension, and it points
        // at the orphan file where it lies.
        val recovered = library.getTrack("rec_lost-song")!!
        assertTrue(recovered.availableOffline)
        assertEquals(orphan.absolutePath, recovered.retainedPath)
    }
}
