/*
 * Answers the DLNA media server's HTTP requests inside NanoHTTPD. serve routes each path, and the
 * SCPD and device description documents are built as strings. SOAP control requests go to control,
 * which reads the action from the SOAPACTION header and its arguments from the body by regex.
 * Browse exposes a fixed two-level tree: root 0 holds c_all, whose children are the library's
 * offline tracks as DIDL-Lite items pointing back at /audio/ on this server.
 */
package xyz.ixberix.teletune.dlna.http

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.dlna.didl.DidlLiteBuilder
import xyz.ixberix.teletune.download.TrackDownloadCoordinator

/**
 * HTTP side of the DLNA media server: `/audio/<id>[.ext]` streams a library track (with Range),
 * `/description.xml` describes the MediaServer that SSDP announces, and the ContentDirectory
 * (Browse of the root `0` and of `c_all`, all the library's tracks) and ConnectionManager
 * (GetProtocolInfo) answer SOAP at their control URLs.
 */
class DlnaHttpServer(
    port: Int,
    val context: Context,
    val library: RoomMusicLibrary,
    val downloadCoordinator: TrackDownloadCoordinator?,
    private val serverUuid: String,
    private val onStreamCountChange: (Int) -> Unit = {},
) : NanoHTTPD(port) {

    // Service names double as path segments: /ContentDirectory.xml and /ContentDirectory/control,
    // and the same for ConnectionManager.
    private companion object {
        const val CONTENT_DIRECTORY = "ContentDirectory"
        const val CONNECTION_MANAGER = "ConnectionManager"
        const val ALL_TRACKS = "c_all"
        const val XML = "text/xml; charset=\"utf-8\""
    }

    // serve is a plain function, so runBlocking bridges to the suspend handlers on the request's
    // thread.
    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        return when {
            // The device description that the SSDP advertisement points to.
            uri == "/description.xml" -> newFixedLengthResponse(Response.Status.OK, XML, descriptionXml())
            // SCPD listing Browse's arguments; index, count and update id are ui4, and the rest
            // are strings.
            uri == "/$CONTENT_DIRECTORY.xml" -> newFixedLengthResponse(
                Response.Status.OK, XML,
                scpd(
                    "Browse",
                    listOf(
                        Triple("ObjectID", "in", "A_ARG_TYPE_ObjectID"), Triple("BrowseFlag", "in", "A_ARG_TYPE_BrowseFlag"),
                        Triple("Filter", "in", "A_ARG_TYPE_Filter"), Triple("StartingIndex", "in", "A_ARG_TYPE_Index"),
                        Triple("RequestedCount", "in", "A_ARG_TYPE_Count"), Triple("SortCriteria", "in", "A_ARG_TYPE_SortCriteria"),
                        Triple("Result", "out", "A_ARG_TYPE_Result"), Triple("NumberReturned", "out", "A_ARG_TYPE_Count"),
                        Triple("TotalMatches", "out", "A_ARG_TYPE_Count"), Triple("UpdateID", "out", "A_ARG_TYPE_UpdateID"),
                    ),
                    mapOf("A_ARG_TYPE_Index" to "ui4", "A_ARG_TYPE_Count" to "ui4", "A_ARG_TYPE_UpdateID" to "ui4"),
                ),
            )
            uri == "/$CONNECTION_MANAGER.xml" -> newFixedLengthResponse(
                Response.Status.OK, XML,
                scpd("GetProtocolInfo", listOf(Triple("Source", "out", "SourceProtocolInfo"), Triple("Sink", "out", "SinkProtocolInfo"))),
            )
            // Both control URLs share one handler. split('/') on /ContentDirectory/control gives
            // empty, ContentDirectory and control, so index 1 is the service name.
            uri == "/$CONTENT_DIRECTORY/control" || uri == "/$CONNECTION_MANAGER/control" ->
                runBlocking { control(uri.split('/')[1], session) }
            // Counted up before the stream and down in finally, so a failing stream still lowers
            // the count.
            uri.startsWith("/audio/") -> {
                onStreamCountChange(1)
                try {
                    // Whatever follows /audio/ is passed to serveAudioStream unchanged.
                    runBlocking { serveAudioStream(uri.removePrefix("/audio/"), session) }
                } finally {
                    onStreamCountChange(-1)
                }
            }
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found")
        }
    }

    /** Runs the SOAP action that the SOAPACTION header names on [service]. */
    private suspend fun control(service: String, session: IHTTPSession): Response {
        // NanoHTTPD's parseBody puts a non-form POST body under postData; a missing body gives an
        // empty string.
        val body = HashMap<String, String>().also { session.parseBody(it) }["postData"].orEmpty()
        // NanoHTTPD lowercases header names. A value of "urn:…:ContentDirectory:1#Browse" becomes
        // Browse, taken after the # with quotes and spaces trimmed.
        val action = session.headers["soapaction"]?.substringAfter('#')?.trim('"', ' ')
        // The first element written exactly as <name>value</name> in the body; null when there is
        // none.
        fun argument(name: String) = Regex("<$name>([^<]*)</$name>").find(body)?.groupValues?.get(1)
        // The library's tracks, newest first, as the Libreria tab lists them.
        val tracks = library.observeOfflineTracks().first()
        // Dispatches on service#action, such as ContentDirectory#Browse; unknown pairs get UPnP
        // error 401. For GetProtocolInfo, tracks typed audio/flac plus untyped ones give
        // http-get:*:audio/flac:*,http-get:*:audio/mpeg:*, and audio/mpeg is listed even with no
        // tracks.
        return when ("$service#$action") {
            "$CONTENT_DIRECTORY#Browse" -> {
                // The items' resources are on this server, at the address the client used.
                val serverUrl = "http://${session.headers["host"]}"
                // c_all's container, used both as the root's only child and as c_all's own
                // metadata.
                val allTracks = DidlLiteBuilder.container(ALL_TRACKS, "0", "Tutti i brani", tracks.size)
                // Root 0 has parent -1 and one child, and c_all's children are the tracks; any
                // other id is error 701.
                val (metadata, children) = when (argument("ObjectID")) {
                    "0" -> DidlLiteBuilder.container("0", "-1", "TeleTune", 1) to listOf(allTracks)
                    ALL_TRACKS -> allTracks to tracks.map { DidlLiteBuilder.trackToAudioItem(it, ALL_TRACKS, serverUrl) }
                    else -> return fault(701, "No such object")
                }
                // A RequestedCount of 0 asks for every child from StartingIndex on.
                val start = argument("StartingIndex")?.toIntOrNull() ?: 0
                // With 10 tracks, StartingIndex 2 and RequestedCount 3 return tracks 2 to 4, with
                // NumberReturned 3 and TotalMatches 10. A StartingIndex past the end returns none.
                val count = argument("RequestedCount")?.toIntOrNull()?.takeIf { it > 0 } ?: Int.MAX_VALUE
                // BrowseMetadata returns the object itself with TotalMatches 1; any other flag is
                // error 402.
                val (objects, total) = when (argument("BrowseFlag")) {
                    "BrowseMetadata" -> listOf(metadata) to 1
                    "BrowseDirectChildren" -> children.drop(start).take(count) to children.size
                    else -> return fault(402, "Invalid Args")
                }
                // soapResponse escapes the DIDL-Lite into Result as text; UpdateID is always 0.
                soapResponse(
                    service, "Browse",
                    "Result" to DidlLiteBuilder.toDidlLiteXml(objects),
                    "NumberReturned" to "${objects.size}",
                    "TotalMatches" to "$total",
                    "UpdateID" to "0",
                )
            }
            "$CONNECTION_MANAGER#GetProtocolInfo" -> soapResponse(
                service, "GetProtocolInfo",
                // The types of the tracks it streams; one without a type is sent as audio/mpeg.
                "Source" to (tracks.map { it.mimeType ?: "audio/mpeg" } + "audio/mpeg").distinct().joinToString(",") { "http-get:*:$it:*" },
                "Sink" to "",
            )
            else -> fault(401, "Invalid Action")
        }
    }

    // Envelope shared by replies and faults.
    private fun soapEnvelope(body: String): String =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
            "<s:Body>$body</s:Body></s:Envelope>"

    // The reply element is <Action>Response in the service's :1 namespace, with each value
    // escaped.
    private fun soapResponse(service: String, action: String, vararg values: Pair<String, String>): Response {
        val arguments = values.joinToString("") { (name, value) -> "<$name>${DidlLiteBuilder.escape(value)}</$name>" }
        return newFixedLengthResponse(
            Response.Status.OK, XML,
            soapEnvelope("<u:${action}Response xmlns:u=\"urn:schemas-upnp-org:service:$service:1\">$arguments</u:${action}Response>"),
        )
    }

    /** A UPnP error, as a SOAP fault. */
    private fun fault(code: Int, description: String): Response = newFixedLengthResponse(
        Response.Status.INTERNAL_ERROR, XML,
        soapEnvelope(
            "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
                "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode>" +
                "<errorDescription>$description</errorDescription></UPnPError></detail></s:Fault>",
        ),
    )

    /**
     * The service description of one [action]: its arguments (name, direction, related state
     * variable) and those variables, strings unless [types] says otherwise.
     */
    private fun scpd(action: String, arguments: List<Triple<String, String, String>>, types: Map<String, String> = emptyMap()): String =
        """<?xml version="1.0" encoding="utf-8"?>
<scpd xmlns="urn:schemas-upnp-org:service-1-0">
  <specVersion><major>1</major><minor>0</minor></specVersion>
  <actionList><action><name>$action</name><argumentList>
""" + arguments.joinToString("") { (name, direction, variable) ->
            "    <argument><name>$name</name><direction>$direction</direction><relatedStateVariable>$variable</relatedStateVariable></argument>\n"
        } + "  </argumentList></action></actionList>\n  <serviceStateTable>\n" +
            arguments.map { it.third }.distinct().joinToString("") { variable ->
                "    <stateVariable sendEvents=\"no\"><name>$variable</name><dataType>${types[variable] ?: "string"}</dataType></stateVariable>\n"
            } + "  </serviceStateTable>\n</scpd>\n"

    // The UDN carries the same serverUuid that DlnaServerManager gives the SSDP advertiser, and
    // each service's SCPD and control URLs match routes in serve.
    private fun descriptionXml(): String = """<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
  <specVersion><major>1</major><minor>0</minor></specVersion>
  <device>
    <deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>
    <friendlyName>TeleTune</friendlyName>
    <manufacturer>TeleTune</manufacturer>
    <modelName>TeleTune Media Server</modelName>
    <UDN>uuid:$serverUuid</UDN>
    <serviceList>
""" + listOf(CONTENT_DIRECTORY, CONNECTION_MANAGER).joinToString("") { service ->
        """      <service>
        <serviceType>urn:schemas-upnp-org:service:$service:1</serviceType>
        <serviceId>urn:upnp-org:serviceId:$service</serviceId>
        <SCPDURL>/$service.xml</SCPDURL>
        <controlURL>/$service/control</controlURL>
        <eventSubURL>/$service/event</eventSubURL>
      </service>
"""
    } + """    </serviceList>
  </device>
</root>
"""
}
