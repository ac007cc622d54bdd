/*
 * Exercises adding a local music folder. The setup writes three WAV files under a temporary Music
 * tree and serves it through FolderDocumentsProvider as a tree URI. It also registers tags for
 * each file's document URI in ShadowMediaMetadataRetriever, so a scan sees titles, artists, albums
 * and genres. The test answers the folder picker with that URI, browses the hub by album, genre
 * and folder, plays one folder, then deletes a file and rescans. Both tree and music are lateinit
 * and are filled by the setup block before the test body reads them.
 */
package xyz.ixberix.teletune.ui

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import xyz.ixberix.teletune.FolderDocumentsProvider
import xyz.ixberix.teletune.MainActivity
import xyz.ixberix.teletune.appContext
import xyz.ixberix.teletune.await
import xyz.ixberix.teletune.launchAfter
import xyz.ixberix.teletune.player.AudioPlayerHolder
import xyz.ixberix.teletune.signedIn
import xyz.ixberix.teletune.waitForText
import xyz.ixberix.teletune.writeWav
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LocalFoldersTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Assigned in the setup block; the test reuses it as the result data of the folder picker.
     */
    private lateinit var tree: Uri
    private lateinit var music: java.io.File

    @get:Rule
    val rules: RuleChain = launchAfter(compose) {
        signedIn()
        // Resolved under a fresh temporary directory, so the picked folder's name is Music, the
        // text awaited after picking.
        music = Files.createTempDirectory("phone").toFile().resolve("Music")
        tree = FolderDocumentsProvider.serve(music)
        // Tags as MediaMetadataRetriever reads them from each file.
        for ((path, tags) in listOf(
            "Rock/uno.wav" to listOf("Uno", "Banda", "Pietre", "Rock"),
            "Rock/due.wav" to listOf("Due", "Banda", "Pietre", "Rock"),
            "Jazz/tre.wav" to listOf("Tre", "Trio", "Notte", "Jazz"),
        )) {
            writeWav(music.resolve(path))
            // Tags are keyed by the DataSource of the same document URI the app opens through the
            // provider. A different URI for the same file would find no tags.
            val source = DataSource.toDataSource(appContext, FolderDocumentsProvider.documentUri(tree, path))
            val keys = listOf(MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE)
            // zip pairs keys and tags by position, so each tag list must keep title, artist,
            // album, genre order. For example, uno.wav gets title Uno, artist Banda, album Pietre
            // and genre Rock.
            keys.zip(tags).forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
            // Every file reports a duration of 1000 ms, which is added apart from the four zipped
            // tags.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        }
    }

    /**
     * Title of the current track, re-read on each access so await lambdas see it change.
     */
    private val current get() = AudioPlayerHolder.instance?.currentTrack?.value?.title

    @Test
    fun `a picked folder is scanned, its tracks reach the hub by album, genre and folder, and a rescan follows the folder`() {
        compose.waitForText("Brani offline")
        compose.onNode(hasText("Impostazioni") and hasClickAction()).performClick()
        compose.onNodeWithText("Aggiungi Cartella").performScrollTo().performClick()
        // The system folder picker answers with the folder the user chose.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        // Checks that the click launched the document tree picker before feeding it a result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // The result carries the served tree URI as its data, the form the picker's answer is
        // handled in.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        // Matched as a substring, so a label that holds Music within longer text also counts.
        compose.waitForText("Music", substring = true)

        compose.onNode(hasText("Esplora") and hasClickAction()).performClick()
        compose.waitForText("Aggiunti di recente")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Pietre"))
        compose.onNodeWithText("Pietre").performClick()
        // Pietre is the album of both uno.wav and due.wav, hence 2 brani.
        compose.waitForText("Album • 2 brani")
        compose.onNodeWithContentDescription("Indietro").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Jazz"))
        compose.onNodeWithText("Jazz").performClick()
        // Only tre.wav has genre Jazz, giving 1 brani; playing all should then make Tre current.
        compose.waitForText("Genere • 1 brani")
        compose.onNodeWithText("Riproduci Tutto").performClick()
        compose.await { current == "Tre" }
        compose.onNodeWithContentDescription("Indietro").performClick()

        // Rock holds uno and due, so its row reads Rock (2), while the all-folders entry counts
        // all three files.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Rock (2)"))
        compose.onNodeWithText("Tutte le Cartelle (3)").assertExists()
        // The tree's rows share one parent: the Rock folder's play button is the one on its line.
        val rockRow = compose.onNodeWithText("Rock (2)").fetchSemanticsNode().boundsInRoot
        val buttons = compose.onAllNodesWithContentDescription("Riproduci cartella")
        // Picks the play button whose vertical centre lies within the Rock row's bounds. If none
        // does, indexOfFirst returns -1 and the click on the next line fails.
        val onRockRow = buttons.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in rockRow.top..rockRow.bottom }
        buttons[onRockRow].performClick()
        // The folder's tracks become the queue, from its first.
        compose.await { current == "Uno" || current == "Due" }
        val queue = AudioPlayerHolder.instance!!.queueState.value
        // A currentIndex of 0 means playback began at the queue's first entry. The set comparison
        // accepts either order of Uno and Due.
        assertEquals(0, queue.currentIndex)
        assertEquals(setOf("Uno", "Due"), (queue.upcomingTracks.map { it.title } + current).toSet())

        // A file taken out of the folder leaves the hub at the next rescan, and the tracks played
        // are still among the last played.
        music.resolve("Jazz/tre.wav").delete()
        compose.onNode(hasText("Impostazioni") and hasClickAction()).performClick()
        compose.onNodeWithText("Riscansiona").performScrollTo().performClick()
        // After the rescan, the summary counts the two files left.
        compose.waitForText("2 brani")
        compose.onNode(hasText("Esplora") and hasClickAction()).performClick()
        // Wrapped in runCatching so the await keeps retrying while performScrollToNode cannot yet
        // find the updated count of 2.
        compose.await { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Tutte le Cartelle (2)")) }.isSuccess }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Ascoltati di recente"))
    }
}
