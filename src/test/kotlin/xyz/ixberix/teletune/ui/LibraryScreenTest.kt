/*
 * Drives the library screen under Robolectric. The setup block given to launchAfter signs in and
 * retains tracks a and b. The one test then searches, toggles playback on a row, adds a track to a
 * playlist through its overflow menu, and removes its download. Each UI action is followed by an
 * await that reads the player or the library directly, so the test waits on the state change
 * itself rather than on a fixed delay.
 */
package xyz.ixberix.teletune.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import xyz.ixberix.teletune.MainActivity
import xyz.ixberix.teletune.library
import xyz.ixberix.teletune.await
import xyz.ixberix.teletune.launchAfter
import xyz.ixberix.teletune.player.AudioPlayerHolder
import xyz.ixberix.teletune.retainedTracks
import xyz.ixberix.teletune.signedIn
import xyz.ixberix.teletune.waitForText

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LibraryScreenTest {
    /**
     * Not annotated as a rule itself: it is handed to launchAfter, so its ordering against the
     * setup comes from the returned RuleChain.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = launchAfter(compose) {
        signedIn()
        retainedTracks("a", "b", seconds = 600)
    }

    /**
     * Re-read on every access so it can sit inside await lambdas. It is null while no player
     * instance or no current track exists.
     */
    private val current get() = AudioPlayerHolder.instance?.currentTrack?.value?.localId

    @Test
    fun `offline tracks are searched, played, queued, added to a playlist and removed`() {
        compose.waitForText("Song a")
        compose.onNode(hasSetTextAction()).performTextInput("artist b")
        // Typing "artist b" must filter Song a out, so the lambda polls until no node with that
        // text is left.
        compose.await { compose.onAllNodes(hasText("Song a")).fetchSemanticsNodes().isEmpty() }

        // Index 0 takes the first clickable Song b node. Clicking the same row a second time while
        // b is current is expected to pause it, which is checked through playWhenReady turning
        // false.
        compose.onAllNodes(hasText("Song b") and hasClickAction())[0].performClick()
        compose.await { current == "b" }
        compose.onAllNodes(hasText("Song b") and hasClickAction())[0].performClick()
        compose.await { AudioPlayerHolder.instance?.exoPlayer?.playWhenReady == false }

        // Created straight in the library, so the add-to-playlist choice has a target named
        // Preferiti.
        runBlocking { library.createPlaylist("Preferiti", "#FF2A6D") }
        compose.onNodeWithContentDescription("Altre azioni per Song b").performClick()
        compose.onNodeWithText("Aggiungi a playlist").performClick()
        compose.onNodeWithText("Preferiti").performClick()
        compose.await {
            // This passes only when the first playlist holds exactly track b. While no playlist
            // exists the chain yields null, so the await keeps polling.
            runBlocking { library.getPlaylists().firstOrNull()?.let { library.getPlaylistTracks(it.id) }?.map { it.localId } } == listOf("b")
        }

        compose.onNodeWithContentDescription("Altre azioni per Song b").performClick()
        compose.onNodeWithText("Rimuovi download").performClick()
        compose.onNodeWithText("Cancella").performClick()
        // Removing the download drops b from the offline list, yet the next assertion shows that
        // its track record, title included, is kept.
        compose.await { runBlocking { library.observeOfflineTracks().first() }.map { it.localId } == listOf("a") }
        assertEquals("Song b", runBlocking { library.getTrack("b") }?.title)
    }
}
