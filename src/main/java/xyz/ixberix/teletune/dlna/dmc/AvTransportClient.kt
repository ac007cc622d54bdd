/*
 * Sends UPnP AVTransport SOAP actions to a renderer's control URL over HttpURLConnection. invoke
 * builds the envelope with InstanceID 0 first, posts it, and returns the body for a 2xx reply.
 * Each public action turns that into true or false, and getTransportInfo pulls the state out of
 * the body.
 */
package xyz.ixberix.teletune.dlna.dmc

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import xyz.ixberix.teletune.dlna.didl.DidlLiteBuilder

/** AVTransport actions over SOAP; each returns its result and never throws. */
object AvTransportClient {
    private const val TAG = "AvTransportClient"
    private const val SERVICE = "urn:schemas-upnp-org:service:AVTransport:1"

    /** Sends [action] with [arguments]; the response body, or null on any failure. */
    private fun invoke(controlUrl: String, action: String, arguments: List<Pair<String, String>> = emptyList()): String? = try {
        // Each value is escaped, so DIDL-Lite metadata travels as text: <item becomes &lt;item
        // inside CurrentURIMetaData.
        val args = (listOf("InstanceID" to "0") + arguments).joinToString("") { (k, v) -> "<$k>${DidlLiteBuilder.escape(v)}</$k>" }
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
            "<s:Body><u:$action xmlns:u=\"$SERVICE\">$args</u:$action></s:Body></s:Envelope>"
        val connection = URL(controlUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // Allows 3 s to connect and 5 s to read; a timeout throws and ends in the catch below,
        // giving null.
        connection.connectTimeout = 3000
        connection.readTimeout = 5000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
        // The quoted service type and action name, joined by #.
        connection.setRequestProperty("SOAPACTION", "\"$SERVICE#$action\"")
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        // Non-2xx replies, SOAP faults included, give null just as exceptions do.
        if (connection.responseCode in 200..299) connection.inputStream.bufferedReader().use { it.readText() } else null
    } catch (e: Exception) {
        Log.w(TAG, "$action failed on $controlUrl: ${e.message}")
        null
    }

    /**
     * Sets the current URI and its metadata; true only for a 2xx reply.
     */
    fun setUri(controlUrl: String, uri: String, metadata: String): Boolean =
        invoke(controlUrl, "SetAVTransportURI", listOf("CurrentURI" to uri, "CurrentURIMetaData" to metadata)) != null

    /**
     * Queues the URI the renderer is to play after the current one.
     */
    fun setNextUri(controlUrl: String, uri: String, metadata: String): Boolean =
        invoke(controlUrl, "SetNextAVTransportURI", listOf("NextURI" to uri, "NextURIMetaData" to metadata)) != null

    /**
     * Speed 1 is normal playback speed.
     */
    fun play(controlUrl: String): Boolean = invoke(controlUrl, "Play", listOf("Speed" to "1")) != null

    fun pause(controlUrl: String): Boolean = invoke(controlUrl, "Pause") != null

    fun stop(controlUrl: String): Boolean = invoke(controlUrl, "Stop") != null

    fun next(controlUrl: String): Boolean = invoke(controlUrl, "Next") != null

    fun previous(controlUrl: String): Boolean = invoke(controlUrl, "Previous") != null

    /** Seeks to [target], a time as "hh:mm:ss". */
    fun seek(controlUrl: String, target: String): Boolean =
        invoke(controlUrl, "Seek", listOf("Unit" to "REL_TIME", "Target" to target)) != null

    /** The renderer's transport state, such as PLAYING, PAUSED_PLAYBACK or STOPPED. */
    fun getTransportInfo(controlUrl: String): String? =
        invoke(controlUrl, "GetTransportInfo")?.let { Regex("<CurrentTransportState>([^<]*)</CurrentTransportState>").find(it)?.groupValues?.get(1) }
}
