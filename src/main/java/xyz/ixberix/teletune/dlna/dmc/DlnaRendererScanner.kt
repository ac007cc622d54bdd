/*
 * Discovers renderers in two steps. search sends one SSDP M-SEARCH for MediaRenderer:1 and
 * collects the LOCATION headers of the answers until time runs out. Each location's description is
 * then parsed into a DlnaRendererDevice. Results accumulate in devices, keyed by AVTransport
 * control URL, and isScanning is true while a scan runs; only the socket wait is moved to
 * Dispatchers.IO.
 */
package xyz.ixberix.teletune.dlna.dmc

import android.content.Context
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Finds DLNA renderers: an SSDP M-SEARCH, then each answer's device description. */
class DlnaRendererScanner(private val context: Context, private val scope: CoroutineScope) {
    /**
     * Devices are only added or replaced here, so devices from earlier scans stay in the list.
     */
    private val _devices = MutableStateFlow<List<DlnaRendererDevice>>(emptyList())
    val devices: StateFlow<List<DlnaRendererDevice>> = _devices.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    /**
     * Held so that a new scan is refused while one is active.
     */
    private var scanJob: Job? = null

    fun startScan(durationMs: Int = 3000) {
        if (scanJob?.isActive == true) return
        scanJob = scope.launch {
            _isScanning.value = true
            try {
                // Blocks on the socket for up to durationMs, away from the caller's dispatcher.
                val locations = withContext(Dispatchers.IO) { search(durationMs) }
                for (location in locations) {
                    // Locations whose description yields no device are skipped.
                    val device = UpnpDeviceParser.parseDeviceDescription(location) ?: continue
                    // A device with the same control URL is replaced and moved to the end of the
                    // list.
                    _devices.update { list -> (list.filterNot { it.avTransportControlUrl == device.avTransportControlUrl } + device) }
                }
            } finally {
                // In finally so isScanning goes back to false even if the scan fails or is
                // cancelled.
                _isScanning.value = false
            }
        }
    }

    /** The LOCATION of every renderer that answers within [durationMs]. */
    private fun search(durationMs: Int): Set<String> {
        // Insertion-ordered set: a renderer that answers twice adds its location once.
        val locations = linkedSetOf<String>()
        try {
            DatagramSocket().use { socket ->
                val address = InetAddress.getByName(System.getProperty("teletune.ssdp.address", "239.255.255.250"))
                // MX: 2 lets renderers delay their answer by up to 2 s, inside the default 3000 ms
                // window.
                val request = "M-SEARCH * HTTP/1.1\r\nHOST: ${address.hostAddress}:$SSDP_PORT\r\nMAN: \"ssdp:discover\"\r\n" +
                    "MX: 2\r\nST: $RENDERER_TYPE\r\n\r\n"
                val data = request.toByteArray(Charsets.UTF_8)
                socket.send(DatagramPacket(data, data.size, address, SSDP_PORT))
                // Deadline for answers, counted from after the request is sent.
                val end = System.currentTimeMillis() + durationMs
                val buffer = ByteArray(2048)
                while (System.currentTimeMillis() < end) {
                    // Timeout set to the time left, at least 1 ms because 0 would mean waiting
                    // forever. For example, 600 ms remain 2400 ms into a 3000 ms scan.
                    socket.soTimeout = (end - System.currentTimeMillis()).toInt().coerceAtLeast(1)
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (e: SocketTimeoutException) {
                        // A timeout means the deadline passed with no further answer, so the loop
                        // ends.
                        break
                    }
                    // A datagram longer than the 2048-byte buffer is cut to that size before its
                    // lines are read.
                    val headers = String(packet.data, 0, packet.length, Charsets.UTF_8).lines()
                    // Splits at the first colon only, so LOCATION: <url> gives <url> with the
                    // URL's own colons kept.
                    headers.firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
                        ?.substringAfter(':')?.trim()?.let { locations += it }
                }
            }
        } catch (e: Exception) {
            // Socket errors end the search quietly; the locations gathered so far are still
            // returned.
            Log.w(TAG, "SSDP search failed: ${e.message}")
        }
        return locations
    }

    private companion object {
        const val TAG = "DlnaRendererScanner"
        const val SSDP_PORT = 1900
        const val RENDERER_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1"
    }
}
