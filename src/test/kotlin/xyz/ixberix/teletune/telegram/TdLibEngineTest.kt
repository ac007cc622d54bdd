/*
 * Runs TdLibEngine against a folder from newTelegramFolder, from which the tests read the login
 * code and in which they place a password and a bot's audio. Sign-in is driven by waiting on the
 * state flow for each AuthState before submitting the phone, code or password, and rejected input
 * shows up through authErrorMessage. The second test signs in, connects to a bot and downloads its
 * one track while collecting fileDownloads.
 */
package xyz.ixberix.teletune.telegram

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.ixberix.teletune.appContext
import xyz.ixberix.teletune.newTelegramFolder
import xyz.ixberix.teletune.writeWav

@RunWith(RobolectricTestRunner::class)
class TdLibEngineTest {

    private lateinit var folder: File

    @Before
    fun setUp() {
        folder = newTelegramFolder()
    }

    /**
     * Suspends until state emits exactly the given value, failing after 5 seconds.
     */
    private suspend fun TdLibEngine.await(state: TdLibEngine.AuthState) =
        withTimeout(5_000) { this@await.state.first { it == state } }

    private suspend fun TdLibEngine.signIn() {
        await(TdLibEngine.AuthState.WaitPhoneNumber)
        submitPhone("+39 333 1234567")
        await(TdLibEngine.AuthState.WaitCode)
        // The expected code is read from login-code.txt in the folder.
        submitCode(File(folder, "login-code.txt").readText())
        await(TdLibEngine.AuthState.Ready)
    }

    @Test
    fun `sign-in goes through phone, code and password, and errors reach the user`(): Unit = runBlocking {
        // A password.txt in the folder makes sign-in ask for a password after the code.
        File(folder, "password.txt").writeText("segreta")
        val engine = TdLibEngine(appContext)
        engine.await(TdLibEngine.AuthState.WaitPhoneNumber)

        engine.submitPhone("12")
        assertEquals("PHONE_NUMBER_INVALID", withTimeout(5_000) { engine.authErrorMessage.first { it != null } })

        engine.submitPhone("+39 333 1234567")
        engine.await(TdLibEngine.AuthState.WaitCode)
        val code = File(folder, "login-code.txt").readText()
        // Picks a code that differs from the real one, whichever of the two it is.
        engine.submitCode(if (code == "11111") "22222" else "11111")
        assertEquals("PHONE_CODE_INVALID", withTimeout(5_000) { engine.authErrorMessage.first { it != null } })

        engine.submitCode(code)
        // Matched by type, while the other waits compare by equality.
        withTimeout(5_000) { engine.state.first { it is TdLibEngine.AuthState.WaitPassword } }
        // Once the right code is in, the error left by the wrong one is gone.
        assertEquals(null, engine.authErrorMessage.value)
        engine.submitPassword("sbagliata")
        assertEquals("PASSWORD_HASH_INVALID", withTimeout(5_000) { engine.authErrorMessage.first { it != null } })
        engine.submitPassword("segreta")
        engine.await(TdLibEngine.AuthState.Ready)

        // The session survives a restart of TDLib; logging out asks for the phone again.
        engine.restartTdLib()
        engine.await(TdLibEngine.AuthState.Ready)
        engine.logout()
        engine.await(TdLibEngine.AuthState.WaitPhoneNumber)
    }

    @Test
    fun `an audio message of the bot chat downloads with progress into TDLib's files`(): Unit = runBlocking {
        // The file name gives artist and title, "Daft Punk" and "Veridis Quo", and the audio lasts
        // 8 seconds.
        val song = writeWav(File(folder, "musicbot/Daft Punk - Veridis Quo.wav"), seconds = 8)
        val engine = TdLibEngine(appContext)
        engine.signIn()

        engine.connectToBot("@musicbot")
        val track = withTimeout(5_000) { engine.botTracks.first { it.isNotEmpty() } }.single()
        assertEquals("Veridis Quo", track.title)
        assertEquals("Daft Punk", track.artist)
        assertEquals(8L, track.durationSeconds)
        val fileId = track.telegramFileId!!

        val seen = mutableListOf<Float>()
        // Unconfined runs the collector without dispatching, so each progress value is recorded as
        // it is emitted.
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        watcher.launch { engine.fileDownloads.collect { map -> map[fileId]?.let { seen += it } } }
        val file = engine.downloadAudioAsync(fileId, track)!!
        watcher.cancel()

        assertArrayEquals(song.readBytes(), file.readBytes())
        assertTrue(file.startsWith(File(appContext.filesDir, "tdlib/files")))
        // At least one value strictly between 0 and 1 shows that progress was reported during the
        // download.
        assertTrue("progress $seen", seen.any { it > 0f && it < 1f })
        assertEquals(1f, seen.last())
        assertTrue(engine.isFileDownloadedLocally(fileId))
        assertTrue(engine.getTelegramCacheSize() >= song.length())

        // Clearing the cache deletes the downloaded file as well.
        assertTrue(engine.clearTelegramCache())
        assertEquals(0L, engine.getTelegramCacheSize())
        assertTrue(!file.exists())
    }
}
