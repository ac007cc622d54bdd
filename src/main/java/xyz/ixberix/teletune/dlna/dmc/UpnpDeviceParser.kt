/*
 * Fetches a UPnP device description over HTTP on the IO dispatcher, walks it with a pull parser,
 * and builds a DlnaRendererDevice only when some service whose type contains AVTransport has a
 * controlURL. parseDeviceDescription gets the body from fetchXml and tracks the current service
 * block between its start and end tags. At each service end tag it passes that service's control
 * URL to resolveUrl, which makes it absolute against the description location. A non-2xx status,
 * any exception, or no AVTransport control URL gives null.
 */
package xyz.ixberix.teletune.dlna.dmc

import android.util.Log
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Parseur XML léger de la device description UPnP.
 * Extrait les infos minimales (friendlyName, manufacturer,
 * modelName et la controlURL du service AVTransport).
 */
object UpnpDeviceParser {
    private const val TAG = "UpnpDeviceParser"

    suspend fun parseDeviceDescription(locationUrl: String): DlnaRendererDevice? {
        return withContext(Dispatchers.IO) {
            try {
                // fetchXml returns null for a non-2xx status, and this return makes the whole call
                // return null.
                val xml = fetchXml(locationUrl) ?: return@withContext null
                val parser = XmlPullParserFactory.newInstance().newPullParser()
                parser.setInput(StringReader(xml))

                // The default stays only when no friendlyName tag appears. Every friendlyName tag,
                // including one in a nested device, overwrites it, so the last one in document
                // order wins.
                var friendlyName = "Dispositivo DLNA"
                var manufacturer: String? = null
                var modelName: String? = null
                var currentServiceType: String? = null
                var currentServiceControlUrl: String? = null
                var inService = false
                var avControlUrl: String? = null

                var eventType = parser.eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    val tagName = parser.name
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            when (tagName) {
                                "friendlyName" -> friendlyName = parser.nextText().trim()
                                "manufacturer" -> manufacturer = parser.nextText().trim()
                                "modelName" -> modelName = parser.nextText().trim()
                                "service" -> {
                                    // Clearing both fields at each service start keeps an earlier
                                    // service's type or URL from pairing with this one.
                                    inService = true
                                    currentServiceControlUrl = null
                                    currentServiceType = null
                                }
                                "serviceType" -> {
                                    // serviceType and controlURL tags outside a service block are
                                    // ignored.
                                    if (inService) {
                                        currentServiceType = parser.nextText().trim()
                                    }
                                }
                                "controlURL" -> {
                                    if (inService) {
                                        currentServiceControlUrl = parser.nextText().trim()
                                    }
                                }
                            }
                        }
                        XmlPullParser.END_TAG -> {
                            if (tagName == "service") {
                                val controlUrl = currentServiceControlUrl
                                // The match is a case-insensitive substring test, so
                                // "urn:schemas-upnp-org:service:AVTransport:1" qualifies. If
                                // several services match, the last one overwrites avControlUrl.
                                if (currentServiceType?.contains("AVTransport", ignoreCase = true) == true && controlUrl != null) {
                                    avControlUrl = resolveUrl(locationUrl, controlUrl)
                                }
                                inService = false
                            }
                        }
                    }
                    eventType = parser.next()
                }

                avControlUrl ?: return@withContext null

                // descriptionUrl and locationUrl both receive the same input URL.
                DlnaRendererDevice(
                    descriptionUrl = locationUrl,
                    friendlyName = friendlyName,
                    locationUrl = locationUrl,
                    avTransportControlUrl = avControlUrl,
                    modelName = modelName,
                    manufacturer = manufacturer
                )
            } catch (e: Exception) {
                // Malformed URLs, timeouts, I/O and XML errors all end up here and become null.
                Log.w(TAG, "Failed to parse UPnP description from $locationUrl: ${e.message}")
                null
            }
        }
    }

    private fun resolveUrl(baseUrl: String, relativeOrAbsolute: String): String {
        return if (relativeOrAbsolute.startsWith("http://") || relativeOrAbsolute.startsWith("https://")) {
            relativeOrAbsolute
        } else {
            val baseParts = URL(baseUrl)
            // A path without a leading slash is relative to the description's own folder.
            val path = if (relativeOrAbsolute.startsWith("/")) relativeOrAbsolute else baseParts.path.substringBeforeLast('/') + "/$relativeOrAbsolute"
            // URL.port is -1 when the base URL has no explicit port
            val port = if (baseParts.port != -1) ":${baseParts.port}" else ""
            "${baseParts.protocol}://${baseParts.host}$port$path"
        }
    }

    private fun fetchXml(locationUrl: String): String? {
        val url = URL(locationUrl)
        val connection = url.openConnection() as HttpURLConnection
        // Connecting and reading each time out after 3000 ms with an exception, which the caller's
        // catch turns into null.
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        // Reading responseCode performs the request. A 2xx body is read whole as UTF-8 text.
        return if (connection.responseCode in 200..299) {
            connection.inputStream.bufferedReader().use { it.readText() }
        } else {
            connection.disconnect()
            null
        }
    }
}
