package xyz.ixberix.teletune.dlna.http

import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.runBlocking
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.download.TrackDownloadCoordinator

/**
 * HTTP side of the DLNA media server: `/audio/<id>[.ext]` streams a library track (with Range),
 * `/description.xml` describes the MediaServer that SSDP announces.
 */
class DlnaHttpServer(
    port: Int,
    val library: RoomMusicLibrary,
    val downloadCoordinator: TrackDownloadCoordinator?,
    private val serverUuid: String,
    private val onStreamCountChange: (Int) -> Unit = {},
) : NanoHTTPD(port) {

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        return when {
            uri == "/description.xml" -> newFixedLengthResponse(Response.Status.OK, "text/xml; charset=\"utf-8\"", descriptionXml())
            uri.startsWith("/audio/") -> {
                onStreamCountChange(1)
                try {
                    runBlocking { serveAudioStream(uri.removePrefix("/audio/"), session) }
                } finally {
                    onStreamCountChange(-1)
                }
            }
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found")
        }
    }

    private fun descriptionXml(): String = """<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
  <specVersion><major>1</major><minor>0</minor></specVersion>
  <device>
    <deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>
    <friendlyName>TeleTune</friendlyName>
    <manufacturer>TeleTune</manufacturer>
    <modelName>TeleTune Media Server</modelName>
    <UDN>uuid:$serverUuid</UDN>
  </device>
</root>
"""
}
