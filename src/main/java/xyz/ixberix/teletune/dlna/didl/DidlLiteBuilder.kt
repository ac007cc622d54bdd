/*
 * Builds DIDL-Lite XML strings: musicTrack items that point at the server's /audio/ URLs, plain
 * containers, and the DIDL-Lite root that wraps them. Text and attribute values from tracks and
 * callers go through escape, and durations are written as H:MM:SS.000.
 */
package xyz.ixberix.teletune.dlna.didl

import xyz.ixberix.teletune.domain.Track

/** DIDL-Lite metadata of library tracks, as AVTransport renderers read it. */
object DidlLiteBuilder {

    /**
     * & is replaced first so the ampersands of entities added later aren't escaped again: a<b & c
     * becomes a&lt;b &amp; c.
     */
    fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Hours unpadded, minutes and seconds two digits: 3725 gives 1:02:05.000.
     */
    private fun duration(seconds: Long): String = "%d:%02d:%02d.000".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)

    /** One musicTrack item whose resource is the track's stream on [serverUrl]. */
    fun trackToAudioItem(track: Track, parentId: String, serverUrl: String): String {
        // A track with no type is announced as audio/mpeg.
        val mime = track.mimeType ?: "audio/mpeg"
        // Left out for a null, zero or negative duration.
        val durationAttr = track.durationSeconds?.takeIf { it > 0 }?.let { " duration=\"${duration(it)}\"" } ?: ""
        return buildString {
            append("<item id=\"${escape(track.localId)}\" parentID=\"${escape(parentId)}\" restricted=\"1\">")
            append("<dc:title>${escape(track.title)}</dc:title>")
            // The artist is written both as upnp:artist and dc:creator; a track without an artist
            // has neither.
            track.artist?.let { append("<upnp:artist>${escape(it)}</upnp:artist><dc:creator>${escape(it)}</dc:creator>") }
            track.album?.let { append("<upnp:album>${escape(it)}</upnp:album>") }
            append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>")
            // The resource URL is serverUrl/audio/<localId>, the path DlnaHttpServer streams from.
            append("<res protocolInfo=\"http-get:*:$mime:*\"$durationAttr>${escape("$serverUrl/audio/${track.localId}")}</res>")
            append("</item>")
        }
    }

    /** A plain container of [childCount] children, as a ContentDirectory lists it. */
    fun container(id: String, parentId: String, title: String, childCount: Int): String =
        "<container id=\"${escape(id)}\" parentID=\"${escape(parentId)}\" childCount=\"$childCount\" restricted=\"1\">" +
            "<dc:title>${escape(title)}</dc:title><upnp:class>object.container</upnp:class></container>"

    /**
     * Joins the items with no separator inside a root that declares the dc and upnp prefixes they
     * use.
     */
    fun toDidlLiteXml(items: List<String>): String =
        "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            items.joinToString("") + "</DIDL-Lite>"
}
