/*
 * Tests the playlists screen. Setup signs in, writes two WAVs into the musicachannel folder of the
 * directory signedIn returns, and retains tracks a and b. One test creates Serata through the
 * dialog, fills it through the library, then reorders it, removes a track and plays it. The other
 * indexes the channel into a new playlist. playlistIds reads stored order from the library, and
 * row finds a button by its sibling's text, so checks cover both storage and screen.
 */
package xyz.ixberix.teletune.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.ixberix.teletune.MainActivity
import xyz.ixberix.teletune.await
import xyz.ixberix.teletune.launchAfter
import xyz.ixberix.teletune.library
import xyz.ixberix.teletune.player.AudioPlayerHolder
import xyz.ixberix.teletune.retainedTracks
import xyz.ixberix.teletune.signedIn
import xyz.ixberix.teletune.waitForText
import xyz.ixberix.teletune.writeWav
import java.io.File

@RunWith(RobolectricTestRunner::class)
// No screen size qualifier: with one, Robolectric never lays out a dialog holding a text field.
class PlaylistsScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = launchAfter(compose) {
        val telegram = signedIn()
        // A public channel of the stand-in: a folder whose files are its audio messages.
        writeWav(File(telegram, "musicachannel/Artista X - Brano Uno.wav"))
        writeWav(File(telegram, "musicachannel/Artista X - Brano Due.wav"))
        retainedTracks("a", "b")
    }

    /**
     * Returns null when no playlist has that name, so awaits keep polling until it is created.
     */
    private fun playlistIds(name: String) = runBlocking {
        library.getPlaylists().firstOrNull { it.name == name }?.let { library.getPlaylistTracks(it.id) }?.map { it.localId }
    }

    /** The button described [button] in the row of [title], scrolled into view. */
    private fun row(title: String, button: String): SemanticsNodeInteraction {
        // The title is matched as a substring of sibling text, and the button by content
        // description.
        val matcher = hasContentDescription(button) and hasAnySibling(hasText(title, substring = true))
        // Scrolls the first scrollable container until the matched node is shown, so the node
        // returned next can be clicked.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        return compose.onNode(matcher)
    }

    /**
     * True once no node shows the text at all.
     */
    private fun gone(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    @Test
    fun `a playlist is created, filled, reordered, trimmed and played`() {
        compose.waitForText("Brani offline")
        compose.onNode(hasText("Playlist") and hasClickAction()).performClick()
        compose.waitForText("Crea Nuova Playlist")
        compose.onNodeWithText("Crea Nuova Playlist").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Serata")
        compose.onNode(hasText("Crea") and hasClickAction()).performClick()
        compose.waitForText("Serata")
        // Tracks are added through the library in order a then b, giving the starting order a, b.
        runBlocking {
            val playlist = library.getPlaylists().single()
            for (id in listOf("a", "b")) library.addTrackToPlaylist(playlist.id, library.getTrack(id)!!)
        }

        compose.onNodeWithText("Serata").performClick()
        compose.waitForText("2 brani", substring = true)
        // Moving b up swaps the two, so storage must read b, a.
        row("Song b", "Sposta sopra").performClick()
        compose.await { playlistIds("Serata") == listOf("b", "a") }
        row("Song a", "Rimuovi da playlist").performClick()
        // Removal asks for confirmation, and Rimuovi confirms it.
        compose.onNode(hasText("Rimuovi") and hasClickAction()).performClick()
        compose.await { gone("Song a") }
        assertEquals(listOf("b"), playlistIds("Serata"))

        compose.onNodeWithText("Riproduci tutto").performClick()
        // Only b is left, so playing all must start it.
        compose.await { AudioPlayerHolder.instance?.currentTrack?.value?.localId == "b" }
    }

    @Test
    fun `a Telegram channel is indexed into a new playlist`() {
        // The index action shows once a playlist exists.
        runBlocking { library.createPlaylist("Prima", null) }
        compose.waitForText("Brani offline")
        compose.onNode(hasText("Playlist") and hasClickAction()).performClick()
        compose.onNodeWithText("Importa Canale").performClick()
        // Field 0 takes the channel link and field 1 the new playlist's name.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("t.me/musicachannel")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("Dal canale")
        compose.onNodeWithText("Indicizza").performClick()
        // Both channel files must land in the new playlist.
        compose.await { playlistIds("Dal canale")?.size == 2 }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Dal canale"))
        compose.onNodeWithText("Dal canale").performClick()
        compose.waitForText("2 brani", substring = true)
        // Each channel title must show as a row with its move button.
        for (title in listOf("Brano Uno", "Brano Due")) row(title, "Sposta sopra").assertExists()
    }
}
