/*
 * Tests importing a playlist from a link. Setup signs in, puts a WAV named after the first listed
 * song into the musicabot folder, connects the engine to that bot and waits for its chat id. It
 * then publishes one Spotify playlist JSON through webServices. importLink opens the import dialog
 * from the Playlist tab and submits a URL. One test follows a supported link to the summary, and
 * the other checks the toast for an unsupported one.
 */
package xyz.ixberix.teletune.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.WebServices
import xyz.ixberix.teletune.MainActivity
import xyz.ixberix.teletune.appContext
import xyz.ixberix.teletune.await
import xyz.ixberix.teletune.launchAfter
import xyz.ixberix.teletune.library
import xyz.ixberix.teletune.signedIn
import xyz.ixberix.teletune.telegram.TdLibEngineHolder
import xyz.ixberix.teletune.waitForText
import xyz.ixberix.teletune.waitUntil
import xyz.ixberix.teletune.webServices
import xyz.ixberix.teletune.writeWav
import java.io.File

// No screen size qualifier: with one, Robolectric never lays out a dialog holding a text field.
@RunWith(RobolectricTestRunner::class)
class PlaylistImportTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var web: WebServices

    @get:Rule
    val rules: RuleChain = launchAfter(compose) {
        val telegram = signedIn()
        // The bot of the stand-in answers with the audio of its folder that matches the query.
        writeWav(File(telegram, "musicabot/Artista Uno - Canzone Uno.wav"))
        val engine = TdLibEngineHolder.getOrCreate(appContext)
        engine.connectToBot("@musicabot")
        // The test must not start before the bot chat id is known, since the import resolves
        // tracks through that chat.
        waitUntil { engine.botChatId.value != null }
        web = webServices(
            "spotify/abc123.json" to """{"name": "Estate", "description": "", "owner": {"name": "Anna"}, "trackList": [
                {"title": "Canzone Uno", "subtitle": "Artista Uno", "duration": 1000},
                {"title": "Brano Assente", "subtitle": "Nessuno", "duration": 1000}]}""",
        )
    }

    @After
    fun stop() = web.close()

    /**
     * Waits for the home screen before opening the Playlist tab. performTextReplacement overwrites
     * whatever the field holds.
     */
    private fun importLink(url: String) {
        compose.waitForText("Brani offline")
        compose.onNode(hasText("Playlist") and hasClickAction()).performClick()
        compose.onNodeWithText("Importa da Link", substring = true).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(url)
        compose.onNodeWithText("Estrai").performClick()
    }

    @Test
    fun `a Spotify playlist is listed, resolved through the bot chat and summed up`() {
        importLink("https://open.spotify.com/playlist/abc123?si=x")
        compose.waitForText("Brano Assente")
        // The button counts both entries of trackList, so it reads Importa 2 brani.
        compose.onNodeWithText("Importa 2 brani").performClick()
        compose.waitForText("Importazione completata", timeoutMs = 30_000)
        // Only Canzone Uno has a matching file, so 1 of 2 is found, and the missing track is
        // listed as subtitle - title.
        compose.waitForText("trovati 1 brani su 2", substring = true)
        compose.waitForText("Nessuno - Brano Assente")
        // single() fails if the import produced more or fewer than one playlist.
        val imported = runBlocking { library.getPlaylists().single().let { library.getPlaylistTracks(it.id) } }
        assertEquals(listOf("Canzone Uno"), imported.map { it.title })
    }

    @Test
    fun `an unsupported link gives the extractor's error`() {
        importLink("https://example.com/playlist/1")
        // Polls until any toast appears, then checks its exact text.
        compose.await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("URL non supportato: inserisci un link valido di Spotify o YouTube Music.", ShadowToast.getTextOfLatestToast())
    }
}
