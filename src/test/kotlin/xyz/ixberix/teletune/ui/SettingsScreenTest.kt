/*
 * Tests the settings screen, with the compose rule resuming effects on Dispatchers.Main. Setup
 * signs in, turns Wi-Fi off through setNetwork, and writes a 2 MB file into TDLib's files
 * directory so the cache row has a size to show. The tests cover the Wi-Fi-only switch against the
 * download coordinator, clearing that cache, the update check against a version.json served by
 * WebServices, and the bot, session and logout actions. open waits for the home screen, switches
 * to the settings tab and scrolls to a row.
 */
package xyz.ixberix.teletune.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xyz.ixberix.teletune.MainActivity
import xyz.ixberix.teletune.appContext
import xyz.ixberix.teletune.await
import xyz.ixberix.teletune.download.TrackDownloadCoordinatorHolder
import xyz.ixberix.teletune.launchAfter
import xyz.ixberix.teletune.setNetwork
import xyz.ixberix.teletune.signedIn
import xyz.ixberix.teletune.telegram.TdLibEngineHolder
import xyz.ixberix.teletune.waitForText
import xyz.ixberix.teletune.writeWav
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    // Effects resume on the main thread, as on a device: the test's default dispatcher would resume
    // them on the IO thread that answered, where a toast cannot be shown.
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule(MainActivity::class.java, kotlinx.coroutines.Dispatchers.Main)
    /**
     * Set from the directory signedIn returns, where tests place bot files and sessions.txt.
     */
    private lateinit var telegram: File
    /**
     * A getter, so appContext is read only when the property is used.
     */
    private val cacheFiles get() = File(appContext.filesDir, "tdlib/files")

    @get:Rule
    val rules: RuleChain = launchAfter(compose) {
        telegram = signedIn()
        setNetwork(wifi = false)
        // A downloaded file in TDLib's files directory: 2 MB of cache.
        File(cacheFiles, "music/cached.mp3").apply { parentFile?.mkdirs() }.writeBytes(ByteArray(2 * 1024 * 1024))
    }

    private fun open(text: String) {
        compose.waitForText("Brani offline")
        compose.onNode(hasText("Impostazioni") and hasClickAction()).performClick()
        scrollTo(text)
    }

    /**
     * Scrolls the first scrollable node until a node with the text shows.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test
    fun `the Wi-Fi-only switch is kept and rules downloads on mobile data`() {
        // The switch's stored value is read from the teletune_auth preferences.
        val prefs = appContext.getSharedPreferences("teletune_auth", Context.MODE_PRIVATE)
        val coordinator = TrackDownloadCoordinatorHolder.getOrCreate(appContext)
        // With Wi-Fi off and the switch at its starting state, downloads are refused; showToast
        // false keeps the check silent.
        assertFalse(coordinator.isDownloadAllowed(showToast = false))
        open("Non scaricare Musica e Video in Roaming")
        compose.onNodeWithText("Non scaricare Musica e Video in Roaming").performClick()
        // A missing key defaults to true here, so the await passes only once false is actually
        // stored.
        compose.await { !prefs.getBoolean("download_only_wifi", true) }
        assertTrue(coordinator.isDownloadAllowed(showToast = false))
    }

    @Test
    fun `clearing the Telegram cache empties TDLib's files and the size drops`() {
        open("Cache Telegram (TDLib)")
        // The row must show the 2 MB file first, and read 0.0 MB after clearing.
        compose.waitForText("Usati: 2.0 MB")
        compose.onNodeWithText("Cache Telegram (TDLib)").performClick()
        compose.onNodeWithText("Svuota ora").performClick()
        // walk also visits directories, so only files are required to be gone.
        compose.await { cacheFiles.walk().none { it.isFile } }
        scrollTo("Cache Telegram (TDLib)")
        compose.waitForText("Usati: 0.0 MB")
    }

    @Test
    fun `the update check offers a newer version and shows nothing for the same one`() {
        val data = java.nio.file.Files.createTempDirectory("web").toFile()
        val version = File(data, "version.json")
        // The app shows v2.0.1 with code 28, so code 29 is offered as an update with this
        // downloadUrl.
        version.writeText("""{"versionCode": 29, "versionName": "2.1.0", "downloadUrl": "https://updates.example/teletune-2.1.0.apk"}""")
        // use closes the server when the block ends, also when an assertion fails.
        standin.WebServices(data).apply { publish() }.use {
            // The footer last, so that the row above it stands clear of the mini player.
            open("Teletune v2.0.1")
            compose.onNodeWithText("Controlla aggiornamenti").performClick()
            compose.waitForText("Aggiornamento disponibile")
            compose.onNodeWithText("Scarica").performClick()
            // Scarica must start a VIEW intent on the download URL, taken from the application's
            // shadow.
            val opened = shadowOf(compose.activity.application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://updates.example/teletune-2.1.0.apk", opened.dataString)

            // Rewriting the file to code 28 makes the next check find no newer version.
            version.writeText("""{"versionCode": 28, "versionName": "2.0.1"}""")
            compose.onNodeWithText("Controlla aggiornamenti").performClick()
            compose.await { ShadowToast.getTextOfLatestToast() == "TeleTune è già aggiornato (v2.0.1)" }
            assertTrue(compose.onAllNodes(hasText("Aggiornamento disponibile")).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun `the bot chat is set, other sessions are ended and log out returns to sign-in`() {
        writeWav(File(telegram, "musicabot/Artista - Brano.wav"))
        open("Salva Bot")
        compose.onNode(hasSetTextAction()).performTextReplacement("@musicabot")
        compose.onNodeWithText("Salva Bot").performClick()
        val engine = TdLibEngineHolder.getOrCreate(appContext)
        compose.await { engine.botChatId.value != null }

        // Written after the bot step; the test reads this same file back to see which line
        // remains.
        val sessions = File(telegram, "sessions.txt").apply { writeText("11;TeleTune;Tablet\n12;Telegram Desktop;Portatile\n") }
        scrollTo("Termina altre sessioni")
        compose.onNodeWithText("Termina altre sessioni").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "Altre sessioni terminate" }
        assertEquals("12;Telegram Desktop;Portatile", sessions.readText().trim())

        scrollTo("Disconnetti account")
        compose.onNodeWithText("Disconnetti account").performClick()
        compose.onNodeWithText("Logout").performClick()
        // Continua showing is taken as being back on sign-in.
        compose.waitForText("Continua")
    }
}
