package xyz.ixberix.teletune

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File

/** Robolectric keeps one class loader for many tests: process-wide singletons are dropped between them. */
fun resetSingletons(vararg holders: Pair<String, String>) {
    val defaults = listOf(
        "xyz.ixberix.teletune.data.DatabaseProvider" to "instance",
    )
    for ((className, field) in defaults + holders) {
        val cls = Class.forName(className)
        val f = cls.getDeclaredField(field)
        f.isAccessible = true
        val owner = runCatching { cls.getDeclaredField("INSTANCE").get(null) }.getOrNull()
        f.set(owner, null)
    }
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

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
