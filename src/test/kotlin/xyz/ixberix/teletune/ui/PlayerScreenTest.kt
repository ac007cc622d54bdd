/*
 * Covers the full player screen using four retained tracks and a lyrics JSON published through
 * webServices, which stop closes after each test. The test starts track d and opens the full
 * player. It then skips and pauses, seeks by tapping a synced lyric line, starts and cancels a
 * sleep timer, and reorders and trims the queue. The player, current and upcoming getters read
 * AudioPlayerHolder's live state on every access.
 */
package xyz.ixberix.teletune.ui

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.WebServices
import xyz.ixberix.teletune.MainActivity
import xyz.ixberix.teletune.await
import xyz.ixberix.teletune.launchAfter
import xyz.ixberix.teletune.player.AudioPlayerHolder
import xyz.ixberix.teletune.retainedTracks
import xyz.ixberix.teletune.signedIn
import xyz.ixberix.teletune.waitForText
import xyz.ixberix.teletune.webServices

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlayerScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Assigned in the setup block and closed by stop after the test.
     */
    private lateinit var web: WebServices

    @get:Rule
    val rules: RuleChain = launchAfter(compose) {
        signedIn()
        web = webServices(
            "lrclib.json" to """[{"id": 7, "trackName": "Song c", "artistName": "Artist c", "albumName": "", "duration": 600,
                "plainLyrics": "Prima riga\nSeconda riga", "syncedLyrics": "[00:01.00] Prima riga\n[00:04.50] Seconda riga"}]""",
        )
        // Long enough that playback does not move on while the test looks.
        retainedTracks("a", "b", "c", "d", seconds = 600)
    }

    @After
    fun stop() = web.close()

    /**
     * The !! makes any read throw while no player instance exists.
     */
    private val player get() = AudioPlayerHolder.instance!!
    private val current get() = player.currentTrack.value?.localId
    private val upcoming get() = player.queueState.value.upcomingTracks.map { it.localId }

    @Test
    fun `the full player controls playback, shows synced lyrics, sets the sleep timer and edits the queue`() {
        compose.waitForText("Song d")
        compose.onAllNodes(hasText("Song d") and hasClickAction())[0].performClick()
        // Playback must both be on d and be set to play. The later checks show the order after d:
        // Successivo lands on c, and b, a are upcoming.
        compose.await { current == "d" && player.exoPlayer.playWhenReady }
        // Once d plays, a second clickable Song d node appears. Index 1 is the one clicked to open
        // the full player, confirmed by the Ripeti button showing.
        compose.await { compose.onAllNodes(hasText("Song d") and hasClickAction()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasText("Song d") and hasClickAction())[1].performClick()
        compose.waitForText("Ripeti")
        compose.waitForIdle()

        // The full player's controls: beside its repeat button (the mini player's stay underneath).
        val inPlayer = hasAnySibling(hasContentDescription("Ripeti"))
        compose.onNode(hasContentDescription("Successivo") and inPlayer).performClick()
        compose.await { current == "c" }
        // Matching either label clicks the play/pause button whatever it shows right now;
        // playWhenReady turning false confirms a pause.
        compose.onNode((hasContentDescription("Pausa") or hasContentDescription("Riproduci")) and inPlayer).performClick()
        compose.await { !player.exoPlayer.playWhenReady }

        compose.onNodeWithText("Testo").performScrollTo().performClick()
        compose.waitForText("Seconda riga")
        compose.onNodeWithText("Seconda riga").performScrollTo().performClick()
        // The synced line stamped [00:04.50] is 4 s plus 500 ms, so tapping it must seek to
        // exactly 4_500L.
        compose.await { player.positionMs.value == 4_500L }

        compose.onNodeWithText("Timer").performScrollTo().performClick()
        compose.waitForText("15m")
        compose.waitForIdle()
        compose.onNodeWithText("15m").performClick()
        // Choosing 15m must start the controller; its state is polled rather than the screen.
        compose.await { player.sleepTimerController.state.value.isRunning }
        // While the timer runs, the button's label holds more text after "Timer ", so it is found
        // by substring.
        compose.onNode(hasText("Timer ", substring = true) and hasClickAction()).performScrollTo().performClick()
        compose.onNodeWithText("Annulla timer").performClick()
        compose.await { !player.sleepTimerController.state.value.isRunning }
        // After cancelling, the player's volume must be 1f.
        assertEquals(1f, player.exoPlayer.volume)

        compose.onNodeWithText("Coda").performScrollTo().performClick()
        compose.waitForText("Prossimi (2)")
        compose.waitForIdle()
        // With c playing, b then a are upcoming.
        assertEquals(listOf("b", "a"), upcoming)
        // The handle sits at the row's end (the row merges it). A drag is followed once the row
        // knows it is dragged: press, let it recompose, then move.
        val handle = compose.onAllNodesWithContentDescription("Trascina per riordinare")[0]
        // Presses 28 dp left of the row's right edge, where the handle sits. The 1 px move begins
        // the drag before the wait lets the row recompose.
        handle.performTouchInput { down(centerRight - Offset(28.dp.toPx(), 0f)); moveBy(Offset(0f, 1f)) }
        compose.waitForIdle()
        // Ten moves of 20 px carry the first row 200 px down, past the second, so a and b swap
        // places.
        handle.performTouchInput { repeat(10) { moveBy(Offset(0f, 20f)) } }
        compose.waitForIdle()
        handle.performTouchInput { up() }
        compose.await { upcoming == listOf("a", "b") }
        // Index 0 is the first upcoming row, a after the swap, so b alone remains.
        compose.onAllNodesWithContentDescription("Rimuovi dalla coda")[0].performClick()
        compose.await { upcoming == listOf("b") }
    }
}
