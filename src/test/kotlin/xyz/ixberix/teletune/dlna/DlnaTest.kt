package xyz.ixberix.teletune.dlna

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.DlnaRenderer
import xyz.ixberix.teletune.FolderDocumentsProvider
import xyz.ixberix.teletune.MainActivity
import xyz.ixberix.teletune.await
import xyz.ixberix.teletune.dlna.dmc.AvTransportClient
import xyz.ixberix.teletune.dlna.dmc.DlnaCastManager
import xyz.ixberix.teletune.dlna.dmc.UpnpDeviceParser
import xyz.ixberix.teletune.launchAfter
import xyz.ixberix.teletune.library
import xyz.ixberix.teletune.player.AudioPlayerHolder
import xyz.ixberix.teletune.retainedTracks
import xyz.ixberix.teletune.signedIn
import xyz.ixberix.teletune.waitForText
import xyz.ixberix.teletune.writeWav

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DlnaTest {
    /**
     * Not annotated as a rule itself: it runs inside the chain that launchAfter builds with the
     * setup block.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Kept in a field only so stop() can close whichever renderer a test made; it stays null in
     * the tests without one.
     */
    private var renderer: DlnaRenderer? = null

    @get:Rule
    val rules: RuleChain = launchAfter(compose) {
        signedIn()
        retainedTracks("a", "b", "c", seconds = 600)
        System.setProperty("teletune.ssdp.address", "127.0.0.1")
    }

    @After
    fun stop() {
        DlnaCastManager.disconnectDevice()
        DlnaServerManager.stopServer()
        renderer?.close()
    }

    private fun openSettings(row: String) {
        // Waiting for "Song a" makes sure the library screen is up before the Impostazioni entry
        // is clicked.
        compose.waitForText("Song a")
        compose.onNode(hasText("Impostazioni") and hasClickAction()).performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(row))
    }

    /**
     * Only builds the connection; HttpURLConnection sends the request when responseCode or a
     * stream is first read, so the Range header has to be set here.
     */
    private fun get(path: String, range: String? = null): HttpURLConnection =
        (URL("http://127.0.0.1:${DlnaServerManager.HTTP_PORT}$path").openConnection() as HttpURLConnection).apply {
            range?.let { setRequestProperty("Range", it) }
        }

    @Test
    fun `the media server streams library tracks with Range and describes itself`() {
        // A folder picked in Impostazioni: its track's retained path is a content:// document.
        val uno = writeWav(Files.createTempDirectory("phone").toFile().resolve("Music/uno.wav"))
        val tree = FolderDocumentsProvider.serve(uno.parentFile!!)
        openSettings("Aggiungi Cartella")
        compose.onNodeWithText("Aggiungi Cartella").performClick()
        shadowOf(compose.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree)) }
        // Polls the library until the picked folder's track shows among the offline tracks;
        // single() then requires exactly one such track.
        compose.await { runBlocking { library.getAllOffline() }.any { it.isLocalTrack() } }
        val local = runBlocking { library.getAllOffline() }.single { it.isLocalTrack() }

        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Server Multimediale Hi-Fi"))
        compose.onNode(isToggleable() and hasAnyAncestor(hasText("Server Multimediale Hi-Fi"))).performClick()
        compose.await { DlnaServerManager.serverState.value.status == ServerStatus.RUNNING }
        compose.waitForText("Stato: Attivo • http://", substring = true)

        // Length of a's audio under the cache dir, the total that every response for a is checked
        // against.
        val size = java.io.File(xyz.ixberix.teletune.appContext.cacheDir, "music/a.wav").length()
        get("/audio/a", "bytes=0-99").run {
            assertEquals(206, responseCode)
            // Both ends are inclusive, so bytes=0-99 asks for 100 bytes.
            assertEquals("bytes 0-99/$size", getHeaderField("Content-Range"))
            assertEquals(100, inputStream.readBytes().size)
        }
        get("/audio/a.wav").run {
            assertEquals(200, responseCode)
            assertEquals(size, inputStream.readBytes().size.toLong())
        }
        assertEquals(404, get("/audio/missing").responseCode)
        get("/audio/${local.localId}", "bytes=100-199").run {
            assertEquals(206, responseCode)
            assertEquals("bytes 100-199/${uno.length()}", getHeaderField("Content-Range"))
            assertEquals(uno.readBytes().copyOfRange(100, 200).toList(), inputStream.readBytes().toList())
        }
        get("/audio/${local.localId}").run {
            assertEquals(200, responseCode)
            assertEquals(uno.readBytes().toList(), inputStream.readBytes().toList())
        }
        assertTrue(get("/description.xml").inputStream.reader().readText().contains("urn:schemas-upnp-org:device:MediaServer:1"))

        compose.onNode(isToggleable() and hasAnyAncestor(hasText("Server Multimediale Hi-Fi"))).performClick()
        compose.await { DlnaServerManager.serverState.value.status == ServerStatus.STOPPED }
        // With the server stopped the connection itself fails, so no response code can be read.
        assertTrue(runCatching { get("/description.xml").responseCode }.isFailure)
    }

    /**
     * Posts a ContentDirectory Browse envelope with the given object id, flag, starting index and
     * requested count to controlUrl.
     */
    private fun browse(controlUrl: String, objectId: String, flag: String, start: Int = 0, count: Int = 0): HttpURLConnection =
        (URL("http://127.0.0.1:${DlnaServerManager.HTTP_PORT}$controlUrl").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"")
            outputStream.write(
                ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
                    "<u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><ObjectID>$objectId</ObjectID>" +
                    "<BrowseFlag>$flag</BrowseFlag><Filter>*</Filter><StartingIndex>$start</StartingIndex>" +
                    "<RequestedCount>$count</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>").toByteArray(),
            )
        }

    @Test
    fun `a control point browses the library's tracks and streams one, and an unknown object is a fault`() {
        DlnaServerManager.startServer(xyz.ixberix.teletune.appContext)
        compose.await { DlnaServerManager.serverState.value.status == ServerStatus.RUNNING }
        val description = get("/description.xml").inputStream.reader().readText()
        // The control path is taken from the served description rather than fixed in the test.
        val control = Regex("<controlURL>(/ContentDirectory[^<]*)</controlURL>").find(description)!!.groupValues[1]

        val root = browse(control, "0", "BrowseDirectChildren").inputStream.reader().readText()
        // Result carries DIDL-Lite escaped as text, so the root's c_all container appears with
        // entities in place of quotes and angle brackets.
        assertTrue(root.contains("&lt;container id=&quot;c_all&quot;"))
        // The library, newest first, is c, b, a: from index 1 come b and a.
        val answer = browse(control, "c_all", "BrowseDirectChildren", start = 1, count = 5).inputStream.reader().readText()
        // Starting at index 1 and asking for 5 of 3 tracks gives 2 returned out of 3 matches.
        assertTrue(answer.contains("<NumberReturned>2</NumberReturned><TotalMatches>3</TotalMatches><UpdateID>"))
        // &amp; is decoded last so that an escaped entity such as &amp;lt; turns into &lt; and not
        // into <.
        val didl = Regex("<Result>(.*)</Result>").find(answer)!!.groupValues[1].replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
        val resources = Regex("<res [^>]*>([^<]*)</res>").findAll(didl).map { it.groupValues[1] }.toList()
        assertEquals(listOf("/audio/b", "/audio/a"), resources.map { URL(it).path })
        val size = java.io.File(xyz.ixberix.teletune.appContext.cacheDir, "music/b.wav").length()
        assertEquals(size, URL(resources[0]).readBytes().size.toLong())

        browse(control, "missing", "BrowseDirectChildren").run {
            assertEquals(500, responseCode)
            // 701 is the UPnP ContentDirectory error for an object that does not exist, sent with
            // HTTP 500 and read from the error stream.
            assertTrue(errorStream.reader().readText().contains("<errorCode>701</errorCode>"))
        }
    }

    @Test
    fun `a renderer found on the network plays the current track while the phone is muted`() {
        val renderer = DlnaRenderer("Soggiorno").also { renderer = it }
        // The player reopens paused on the newest offline track; the middle one is played (c, b, a).
        compose.await { AudioPlayerHolder.instance?.exoPlayer?.playbackState == androidx.media3.common.Player.STATE_READY }
        val player = AudioPlayerHolder.instance!!
        compose.onAllNodes(hasText("Song b") and hasClickAction())[0].performClick()
        compose.await { player.currentTrack.value?.localId == "b" && player.exoPlayer.playWhenReady }
        // Paused again here: Robolectric's audio output plays far faster than real time.
        compose.onAllNodes(hasText("Song b") and hasClickAction())[0].performClick()
        compose.await { !player.exoPlayer.playWhenReady }

        openSettings("Dispositivi DLNA / UPnP")
        // Opening this row lists the devices found; the renderer shows up under its own name.
        compose.onNodeWithText("Dispositivi DLNA / UPnP").performClick()
        compose.waitForText("Soggiorno")
        compose.onNodeWithText("Soggiorno").performClick()
        // Up to 15 seconds for the renderer to reach PLAYING after it is chosen.
        compose.await(15_000) { renderer.transportState() == "PLAYING" }
        assertTrue(renderer.currentUri().endsWith("/audio/b"))
        // While casting, the local ExoPlayer stays loaded at volume 0.
        assertEquals(0f, player.exoPlayer.volume)

        // The current track plays on the renderer, and the renderer's own pause reaches the player;
        // then resume, then pause, go to both.
        compose.await { player.exoPlayer.playWhenReady }
        AvTransportClient.pause(DlnaCastManager.connectedDevice.value!!.avTransportControlUrl)
        compose.await { !player.exoPlayer.playWhenReady }
        // The play/pause button's description changes with its state, so the matcher accepts
        // either label.
        val playPause = hasContentDescription("Metti in pausa") or hasContentDescription("Riproduci")
        compose.onNode(playPause).performClick()
        compose.await { renderer.transportState() == "PLAYING" && player.exoPlayer.playWhenReady }
        compose.onNode(playPause).performClick()
        compose.await { renderer.transportState() == "PAUSED_PLAYBACK" }
        // 65,000 ms reaches the renderer as a seek to 00:01:05.
        player.seekTo(65_000)
        compose.await { renderer.seekTarget() == "00:01:05" }
        // After b in the order c, b, a comes a, so the renderer is given a's URI.
        compose.onNodeWithContentDescription("Successivo").performClick()
        compose.await { renderer.currentUri().endsWith("/audio/a") }

        compose.onNodeWithText("Dispositivi DLNA / UPnP").performClick()
        compose.onNodeWithText("Disconnetti").performClick()
        compose.await { renderer.transportState() == "STOPPED" }
        // Disconnecting stops the renderer and puts the local volume back to 1.
        assertEquals(1f, player.exoPlayer.volume)
    }

    @Test
    fun `a renderer resumed before its first report still moves the queue on when its track ends`() {
        val renderer = DlnaRenderer("Cucina").also { renderer = it }
        DlnaServerManager.startServer(xyz.ixberix.teletune.appContext)
        compose.await { DlnaServerManager.serverState.value.status == ServerStatus.RUNNING }
        // The player reopens paused on the newest offline track, c, with b next; the renderer
        // already plays c.
        compose.await { AudioPlayerHolder.instance?.exoPlayer?.playbackState == androidx.media3.common.Player.STATE_READY }
        val player = AudioPlayerHolder.instance!!
        // The device is parsed straight from the renderer's description URL, with no discovery
        // step.
        val device = runBlocking { UpnpDeviceParser.parseDeviceDescription(renderer.descriptionUrl()) }!!
        // Loading /audio/c from the running server and playing it puts the renderer in PLAYING
        // before the app connects.
        AvTransportClient.setUri(device.avTransportControlUrl, "${DlnaServerManager.serverState.value.serverUrl}/audio/c", "")
        AvTransportClient.play(device.avTransportControlUrl)

        // Connected and resumed at once, so the renderer's first report is the PLAYING the app asked
        // for. The muted local copy is held still: Robolectric's audio output plays far faster than
        // real time, and only the renderer is to end the track.
        compose.runOnUiThread { DlnaCastManager.connectDevice(device); player.togglePlayPause(); player.exoPlayer.pause() }
        // Reads the private static field ignoreNextRemoteState by reflection; the wait needs c
        // loaded and that field back to null before the renderer is stopped.
        val expected = DlnaCastManager::class.java.getDeclaredField("ignoreNextRemoteState").apply { isAccessible = true }
        compose.await { DlnaCastManager.isTrackCurrentlyLoaded("c") && expected.get(null) == null }
        // The renderer reaches the end of c, and is given the next track.
        AvTransportClient.stop(device.avTransportControlUrl)
        // Any URI other than c's shows the queue moved on.
        compose.await { !renderer.currentUri().endsWith("/audio/c") }
    }
}
