/*
 * Fetches a JSON version descriptor over HTTP on the IO dispatcher and builds an AppUpdateInfo
 * only when its versionCode exceeds the caller's. checkUpdate does the request and passes the body
 * to parseUpdateInfo, which also works on any JSON string; each returns null rather than throwing.
 */
package xyz.ixberix.teletune.util

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AppUpdateChecker {

    /**
     * A getter, so the system property is read again on every access, with /version.json appended
     * to its base.
     */
    val DEFAULT_UPDATE_URL get() = System.getProperty("teletune.update.url", "https://updates.example/teletune") + "/version.json"

    suspend fun checkUpdate(
        currentVersionCode: Int,
        updateUrl: String = DEFAULT_UPDATE_URL
    ): AppUpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            val connection = (URL(updateUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6_000
                readTimeout = 6_000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "TeleTune-Android")
                setRequestProperty("Accept", "application/json")
                useCaches = false
            }
            val code = connection.responseCode
            // Non-2xx statuses yield null before the body is read.
            if (code !in 200..299) return@runCatching null.also { connection.disconnect() }

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            parseUpdateInfo(body, currentVersionCode)
        }.getOrNull()
    }

    // Returns null when the remote version is not newer or the JSON cannot be parsed.
    fun parseUpdateInfo(jsonString: String, currentVersionCode: Int): AppUpdateInfo? = runCatching {
        val json = JSONObject(jsonString)
        val remoteVersionCode = json.optInt("versionCode", 0)
        // A missing versionCode parses as 0, so it never counts as newer unless the current code
        // is negative; remote 42 against current 42 returns null.
        if (remoteVersionCode <= currentVersionCode) return@runCatching null

        AppUpdateInfo(
            versionCode = remoteVersionCode,
            versionName = json.optString("versionName", ""),
            releaseNotes = json.optString("releaseNotes", "").takeIf { it.isNotBlank() },
            downloadUrl = json.optString(
                "downloadUrl",
                "https://updates.example/teletune/TeleTune-latest.apk"
            ),
            pageUrl = json.optString("pageUrl", "https://updates.example/teletune/")
        )
    }.getOrNull()
}
