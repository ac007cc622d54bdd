package xyz.ixberix.teletune

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File

/** Robolectric keeps one class loader for many tests: process-wide singletons are dropped between them. */
fun resetSingletons(vararg holders: Pair<String, String>) {
    val defaults = listOf(
        "xyz.ixberix.teletune.data.DatabaseProvider" to "instance",
        "xyz.ixberix.teletune.player.AudioPlayerHolder" to "instance",
        "xyz.ixberix.teletune.download.TrackDownloadCoordinatorHolder" to "instance",
        "xyz.ixberix.teletune.telegram.TdLibEngineHolder" to "instance",
        "xyz.ixberix.teletune.util.NetworkConnectivityMonitorHolder" to "instance",
        "androidx.startup.AppInitializer" to "sInstance",
    )
    for (field in listOf("sDefaultInstance", "sDelegatedInstance")) {
        Class.forName("androidx.work.impl.WorkManagerImpl").getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    startManifestProviders()
    // No test reaches beyond this machine: web services not started by a test answer nothing.
    for (name in listOf("itunes", "lrclib", "spotify", "spotify.api", "youtube", "update")) {
        System.setProperty("teletune.$name.url", "http://127.0.0.1:9")
    }
    // An earlier test's player stops following process-wide state (such as the DLNA device).
    xyz.ixberix.teletune.player.AudioPlayerHolder.instance?.let { old ->
        val scope = old.javaClass.getDeclaredField("scope").apply { isAccessible = true }.get(old)
        (scope as kotlinx.coroutines.CoroutineScope).coroutineContext[kotlinx.coroutines.Job]?.cancel()
    }
    xyz.ixberix.teletune.wear.PhoneWearableSyncManager.lastSyncedTracks = emptyList()
    for ((className, field) in defaults + holders) {
        val cls = Class.forName(className)
        val f = cls.getDeclaredField(field)
        f.isAccessible = true
        val owner = runCatching { cls.getDeclaredField("INSTANCE").get(null) }.getOrNull()
        f.set(owner, null)
    }
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Android creates the manifest's content providers when the process starts; Robolectric only on first use. */
fun startManifestProviders() {
    val info = appContext.packageManager.getPackageInfo(appContext.packageName, android.content.pm.PackageManager.GET_PROVIDERS)
    info.providers?.forEach { appContext.contentResolver.acquireContentProviderClient(it.authority)?.close() }
}

/** A small valid PCM WAV file of [seconds] seconds of silence. */
fun writeWav(file: File, seconds: Int = 1, sampleRate: Int = 8000): File {
    val dataLen = seconds * sampleRate * 2
    val out = java.io.ByteArrayOutputStream()
    fun le(v: Int, n: Int) { for (i in 0 until n) out.write((v shr (8 * i)) and 0xFF) }
    out.write("RIFF".toByteArray()); le(36 + dataLen, 4); out.write("WAVE".toByteArray())
    out.write("fmt ".toByteArray()); le(16, 4); le(1, 2); le(1, 2); le(sampleRate, 4); le(sampleRate * 2, 4); le(2, 2); le(16, 2)
    out.write("data".toByteArray()); le(dataLen, 4); out.write(ByteArray(dataLen))
    file.parentFile?.mkdirs()
    file.writeBytes(out.toByteArray())
    return file
}

/** A fresh folder for the Telegram stand-in, named through teletune.telegram.dir. */
fun newTelegramFolder(): File =
    java.nio.file.Files.createTempDirectory("telegram").toFile().also {
        System.setProperty("teletune.telegram.dir", it.absolutePath)
    }

/** Runs the main looper's due tasks and, with [ms], lets that much fake time pass. */
fun idleMain(ms: Long = 0) {
    val looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
    if (ms > 0) looper.idleFor(java.time.Duration.ofMillis(ms)) else looper.idle()
}

/** A local track over a WAV file written for the test. */
fun localTrack(id: String, seconds: Int = 10) = xyz.ixberix.teletune.domain.Track(
    localId = id,
    provider = "local",
    title = "Song $id",
    artist = "Artist $id",
    durationSeconds = seconds.toLong(),
    retainedPath = writeWav(File(appContext.cacheDir, "music/$id.wav"), seconds).absolutePath,
)

/** Makes the device's network Wi-Fi or mobile data, as Android reports it. */
fun setNetwork(wifi: Boolean) {
    val cm = appContext.getSystemService(android.net.ConnectivityManager::class.java)!!
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    org.robolectric.Shadows.shadowOf(caps).apply {
        addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        addTransportType(if (wifi) android.net.NetworkCapabilities.TRANSPORT_WIFI else android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
        if (wifi) addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }
    org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(
        org.robolectric.shadows.ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.CONNECTED,
            if (wifi) android.net.ConnectivityManager.TYPE_WIFI else android.net.ConnectivityManager.TYPE_MOBILE,
            0, true, android.net.NetworkInfo.State.CONNECTED,
        )
    )
    org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Waits, letting the main looper run, until [done] holds. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idleMain(20)
        Thread.sleep(20)
    }
}

/** Signs in through the engine with the code the Telegram stand-in wrote. */
fun signIn(engine: xyz.ixberix.teletune.telegram.TdLibEngine, folder: File) {
    waitUntil { engine.state.value == xyz.ixberix.teletune.telegram.TdLibEngine.AuthState.WaitPhoneNumber }
    engine.submitPhone("+393331234567")
    waitUntil { engine.state.value == xyz.ixberix.teletune.telegram.TdLibEngine.AuthState.WaitCode }
    engine.submitCode(File(folder, "login-code.txt").readText())
    waitUntil { engine.state.value == xyz.ixberix.teletune.telegram.TdLibEngine.AuthState.Ready }
}

/** The bot chat's tracks after signing in, one a name (`Performer - Title`) written to [folder]: what the importer and Esplora download. */
fun botTracks(folder: File, vararg names: String): List<xyz.ixberix.teletune.domain.Track> {
    names.forEach { writeWav(File(folder, "musicbot/$it.wav"), seconds = 4) }
    val engine = xyz.ixberix.teletune.telegram.TdLibEngineHolder.getOrCreate(appContext)
    signIn(engine, folder)
    engine.connectToBot("musicbot")
    waitUntil { engine.botTracks.value.size == names.size }
    return engine.botTracks.value
}

/** MainActivity as Android starts it, after [prepare] has run on a fresh process state. */
fun launchAfter(compose: org.junit.rules.TestRule, prepare: () -> Unit): org.junit.rules.RuleChain =
    org.junit.rules.RuleChain.outerRule(object : org.junit.rules.ExternalResource() {
        override fun before() {
            resetSingletons()
            prepare()
        }
    }).around(compose)

/** Signs in through the engine before the app starts, so it opens on its tabs. */
fun signedIn(): File = newTelegramFolder().also { signIn(xyz.ixberix.teletune.telegram.TdLibEngineHolder.getOrCreate(appContext), it) }

/** Waits for [condition], running the main looper's work (Dispatchers.Main) while it waits. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.await(timeoutMs: Long = 10_000, condition: () -> Boolean) = waitUntil(timeoutMs) {
    idleMain()
    condition()
}

/** Waits until a node with [text] (or that description) is on screen. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000, substring: Boolean = false) = await(timeoutMs) {
    onAllNodes(androidx.compose.ui.test.hasText(text, substring) or androidx.compose.ui.test.hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
}

/** The library as the program opens it. */
val library: xyz.ixberix.teletune.data.RoomMusicLibrary
    get() = xyz.ixberix.teletune.data.RoomMusicLibrary(xyz.ixberix.teletune.data.DatabaseProvider.get(appContext), xyz.ixberix.teletune.data.PrivateAudioStore(appContext))

/** The web services stand-in over a new data folder that [files] fills (name to content). */
fun webServices(vararg files: Pair<String, String>): standin.WebServices {
    val dir = java.nio.file.Files.createTempDirectory("web").toFile()
    files.forEach { (name, content) -> File(dir, name).apply { parentFile?.mkdirs() }.writeText(content) }
    return standin.WebServices(dir).also { it.publish() }
}

/** Retains local WAV tracks as downloads, as the download pipeline does. */
fun retainedTracks(vararg ids: String, seconds: Int = 10): List<xyz.ixberix.teletune.domain.Track> = kotlinx.coroutines.runBlocking {
    ids.map { id ->
        Thread.sleep(5) // distinct acquisition times keep the library's newest-first order stable
        library.retain(
            xyz.ixberix.teletune.domain.Track(localId = id, title = "Song $id", artist = "Artist $id", mimeType = "audio/wav", durationSeconds = seconds.toLong()),
            localTrack(id, seconds).retainedPath!!,
        )
    }
}
