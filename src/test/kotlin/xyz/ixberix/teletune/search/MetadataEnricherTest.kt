/*
 * Checks that a downloaded bot track takes its album and artwork from the search results in
 * itunes.json served by webServices, and that SearchSuggestionsRepository turns the same results
 * into suggestions. The three results hold one close match for "Luna Blu - Notte Stellata", a
 * second title starting with "Notte" and one title unlike its query.
 */
package xyz.ixberix.teletune.search

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.WebServices
import xyz.ixberix.teletune.appContext
import xyz.ixberix.teletune.botTracks
import xyz.ixberix.teletune.download.TrackDownloadCoordinatorHolder
import xyz.ixberix.teletune.library
import xyz.ixberix.teletune.newTelegramFolder
import xyz.ixberix.teletune.resetSingletons
import xyz.ixberix.teletune.setNetwork
import xyz.ixberix.teletune.webServices

@RunWith(RobolectricTestRunner::class)
class MetadataEnricherTest {
    private lateinit var web: WebServices

    @Before
    fun setUp() {
        resetSingletons()
        web = webServices(
            "itunes.json" to """[
                {"trackName": "Notte Stellata", "artistName": "Luna Blu", "collectionName": "Cieli",
                 "artworkUrl100": "https://art.invalid/cieli/100x100bb.jpg", "trackTimeMillis": 4000},
                {"trackName": "Notte Fonda", "artistName": "Luna Nera", "collectionName": "Buio"},
                {"trackName": "Quiz Vox", "artistName": "Coro", "collectionName": "Alba"}
            ]""",
        )
    }

    @After
    fun stop() = web.close()

    @Test
    fun `a downloaded track gets the artwork and album of its match, one with no good candidate keeps its own`() {
        setNetwork(wifi = true)
        // File names of the form "Artist - Title" give each track its artist and title.
        val tracks = botTracks(newTelegramFolder(), "Luna Blu - Notte Stellata", "Coro - Alba")
        val coordinator = TrackDownloadCoordinatorHolder.getOrCreate(appContext)
        // Downloads the bot track with the given title and returns what the download yields, which
        // must not be null.
        fun download(title: String) = runBlocking { coordinator.download(tracks.single { it.title == title }, silent = true).await()!! }

        val matched = download("Notte Stellata")
        assertEquals("Cieli", matched.album)
        // The artwork URL is the result's 100x100bb one rewritten to 600x600bb.
        assertEquals("https://art.invalid/cieli/600x600bb.jpg", matched.artworkUrl)
        // The album is saved to the library as well as set on the returned track.
        assertEquals("Cieli", runBlocking { library.getTrack(matched.localId) }?.album)

        // "Coro Alba" finds "Quiz Vox", whose title is nothing like "Alba".
        val unmatched = download("Alba")
        // The track keeps the artist taken from its own file name.
        assertEquals("Coro", unmatched.artist)
        assertNull(unmatched.album)
        // Nothing from the rejected result is stored.
        assertNull(runBlocking { library.getTrack(unmatched.localId) }?.artworkUrl)
    }

    @Test
    fun `suggestions for a prefix come in the order the search API gives`() {
        val suggestions = runBlocking { SearchSuggestionsRepository.getSuggestions("notte") }
        // Both titles that start with "notte" come back in the order the results list them.
        assertEquals(listOf("Notte Stellata" to "Luna Blu", "Notte Fonda" to "Luna Nera"), suggestions.map { it.title to it.artist })
        // A one-letter prefix gets no suggestions.
        assertEquals(emptyList<Any>(), runBlocking { SearchSuggestionsRepository.getSuggestions("n") })
    }
}
