/*
 * Builds a plain-text debug report and hands it to the Android share sheet. collectLogs runs on
 * the IO dispatcher and appends sections in a fixed order: a header, device build info, a snapshot
 * of the engine's current state values, library and audio-folder sizes, and the last 400 logcat
 * lines. Exceptions in the storage and logcat sections are written into the report rather than
 * thrown. shareLogs waits for that string, then switches to the main dispatcher to launch a
 * chooser carrying it as the text extra.
 */
package xyz.ixberix.teletune.util

import android.content.Context
import android.content.Intent
import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.telegram.TdLibEngine

object DebugLogCollector {

    /**
     * Gathers recent logcat output, library statistics, and device info,
     * returning a formatted string report.
     */
    suspend fun collectLogs(
        context: Context,
        engine: TdLibEngine,
        library: RoomMusicLibrary
    ): String = withContext(Dispatchers.IO) {
        val sb = StringBuilder()
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

        sb.appendLine("==========================================")
        sb.appendLine("          SPOT TG DEBUG REPORT            ")
        sb.appendLine("==========================================")
        sb.appendLine("Timestamp: ${sdf.format(Date())}")
        sb.appendLine("App Version: 2.0.1 (Build 28)")
        sb.appendLine("Package: ${context.packageName}")
        sb.appendLine()

        sb.appendLine("--- DEVICE & OS INFO ---")
        sb.appendLine("Manufacturer: ${Build.MANUFACTURER}")
        sb.appendLine("Model: ${Build.MODEL}")
        sb.appendLine("Brand: ${Build.BRAND}")
        sb.appendLine("Device: ${Build.DEVICE}")
        sb.appendLine("Android Version: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        sb.appendLine("Supported ABIs: ${Build.SUPPORTED_ABIS.joinToString(", ")}")
        sb.appendLine()

        sb.appendLine("--- TELEGRAM & TDLIB STATE ---")
        sb.appendLine("Bot Username: @${engine.botUsername.value}")
        // A null chat id prints as "Not set" rather than the literal text null.
        val chatId = engine.botChatId.value
        sb.appendLine("Bot Chat ID: ${if (chatId != null) chatId else "Not set"}")
        sb.appendLine("Audio Tracks in Cloud Cache: ${engine.botTracks.value.size}")
        sb.appendLine("Recent Bot Messages: ${engine.botMessages.value.size}")
        sb.appendLine("Is AutoPlaying Active: ${engine.isAutoPlaying.value}")
        val playMsg = engine.autoPlayStatus.value
        sb.appendLine("AutoPlay Status: ${if (playMsg != null) playMsg else "Idle"}")
        sb.appendLine()

        sb.appendLine("--- LOCAL STORAGE & DATABASE STATS ---")
        try {
            // Only rows the library still reports as available offline are counted.
            val offlineTracks = library.getAllOffline().filter { library.isAvailableOffline(it) }
            // Each track's size uses the stored fileSizeBytes first, then the on-disk length of
            // retainedPath, then 0. For example, 1048576 + 524288 + 0 = 1572864 bytes, which
            // prints as 1.50 MB.
            val dbTotalSize = offlineTracks.sumOf { track ->
                (track.fileSizeBytes ?: track.retainedPath?.let { File(it).length() } ?: 0L)
            }
            // String.format uses the default locale, so the decimal separator may be a comma.
            sb.appendLine("Offline Tracks in Room DB: ${offlineTracks.size} (${String.format("%.2f", dbTotalSize / (1024.0 * 1024.0))} MB)")

            val audioDir = File(context.filesDir, "audio")
            // listFiles returns null when the folder is missing or is not a directory, and that
            // case is reported as zero files.
            val physFiles = audioDir.listFiles()?.toList() ?: emptyList()
            val physSize = physFiles.sumOf { it.length() }
            // Integer division truncates, so 1572864 bytes prints here as 1 MB, unlike the
            // two-decimal figure above.
            sb.appendLine("Physical Files in files/audio: ${physFiles.size} (${physSize / (1024 * 1024)} MB)")
        } catch (e: Exception) {
            sb.appendLine("Error reading library stats: ${e.message}")
        }
        sb.appendLine()

        sb.appendLine("--- RECENT SYSTEM & APP LOGCAT DUMP ---")
        try {
            // Dump the last 400 logcat lines in "time" format.
            val cmd = arrayOf("logcat", "-d", "-t", "400", "-v", "time")
            val process = Runtime.getRuntime().exec(cmd)
            val stdout = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8)).use { it.readText() }
            
            if (stdout.isBlank()) {
                sb.appendLine("Logcat output was empty.")
            } else {
                sb.appendLine(stdout)
            }
        } catch (e: Exception) {
            sb.appendLine("Logcat dump failed: ${e.message}")
        }
        sb.appendLine()
        sb.appendLine("=== END OF SPOT TG DEBUG REPORT ===")

        sb.toString()
    }

    /**
     * Collects debug logs and opens a chooser for an Android standard Share Intent.
     */
    suspend fun shareLogs(
        context: Context,
        engine: TdLibEngine,
        library: RoomMusicLibrary
    ) {
        // collectLogs switches to the IO dispatcher itself, so this can be called from the main
        // thread.
        val logs = collectLogs(context, engine, library)

        withContext(Dispatchers.Main) {
            // Locale.US keeps the subject stamp in ASCII digits whatever the device locale.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "TeleTune_Debug_Log_$stamp")
                putExtra(Intent.EXTRA_TEXT, logs)
            }
            val shareIntent = Intent.createChooser(intent, "Esporta Log di Debug TeleTune")
                .apply {
                    // The context may not be an Activity, and starting an activity from a
                    // non-Activity context without NEW_TASK throws.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            context.startActivity(shareIntent)
        }
    }
}
