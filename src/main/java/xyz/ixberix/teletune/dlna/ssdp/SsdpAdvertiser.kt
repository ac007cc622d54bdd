/*
 * Advertises a media server on the local network over SSDP. start opens one multicast socket on
 * port 1900 and joins the group. It then launches two IO coroutines on the given scope: one reads
 * datagrams and answers matching M-SEARCH requests by unicast, and the other multicasts NOTIFY
 * alive messages. Both loops and stop share the socket field, and stop multicasts byebye before it
 * closes and clears the socket. Every message sets LOCATION to description.xml at the given IP and
 * HTTP port.
 */
package xyz.ixberix.teletune.dlna.ssdp

import android.util.Log
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * SsdpAdvertiser implements SSDP device advertisement and M-SEARCH response over UDP multicast.
 * It handles NOTIFY alive/byebye and replies to M-SEARCH requests.
 */
class SsdpAdvertiser(
    private val serverUuid: String,
    private val localIp: String,
    private val httpPort: Int,
    private val scope: CoroutineScope
) {

    companion object {
        private const val TAG = "SsdpAdvertiser"
        /**
         * This is a getter, so the system property is read again on each access, and it falls back
         * to the standard SSDP group address.
         */
        private val SSDP_ADDRESS get() = System.getProperty("teletune.ssdp.address", "239.255.255.250")
        private const val SSDP_PORT = 1900
    }

    /**
     * This is null before start, after a failed start, and after stop; every send goes through a
     * safe call, so nothing is sent while it is null.
     */
    private var socket: MulticastSocket? = null
    private var listenJob: Job? = null
    private var notifyJob: Job? = null

    /**
     * Starts the SSDP advertisement and listener.
     */
    fun start() {
        try {
            val group = InetAddress.getByName(SSDP_ADDRESS)
            val multicastSocket = MulticastSocket(SSDP_PORT)
            multicastSocket.timeToLive = 4
            multicastSocket.reuseAddress = true
            multicastSocket.broadcast = true
            
            try {
                // A failed join is only logged: startup goes on, the socket is kept, and both
                // loops still start.
                multicastSocket.joinGroup(group)
            } catch (e: Exception) {
                Log.w(TAG, "Join multicast group failed: ${e.message}")
            }

            socket = multicastSocket

            // Listener coroutine for M-SEARCH requests
            listenJob = scope.launch(Dispatchers.IO) {
                // One buffer is reused for every datagram, and the receive call cuts off anything
                // past 2048 bytes.
                val buffer = ByteArray(2048)
                // Closing the socket in stop makes the blocking receive throw. The catch below
                // swallows that, and this check then ends the loop.
                while (isActive && socket != null && !socket!!.isClosed) {
                    try {
                        val packet = DatagramPacket(buffer, buffer.size)
                        socket?.receive(packet)
                        // Only packet.length bytes are decoded, so leftover bytes from an earlier,
                        // longer datagram are never read.
                        val message = String(packet.data, 0, packet.length, Charsets.UTF_8)
                        handleIncomingPacket(message, packet.address, packet.port)
                    } catch (_: Exception) {
                        // Ignore receive errors and keep listening
                    }
                }
            }

            // Loop to send NOTIFY alive every 2 minutes
            notifyJob = scope.launch(Dispatchers.IO) {
                while (isActive) {
                    sendAliveNotification()
                    // The first alive burst goes out at once, and later bursts follow every
                    // 120,000 ms until the job is cancelled.
                    delay(120_000)
                }
            }

        } catch (e: Exception) {
            // When this catch is reached, no socket has been stored and no jobs have been
            // launched.
            Log.e(TAG, "Failed to start SSDP socket: ${e.message}")
        }
    }

    /**
     * Stops the SSDP advertisement, sends byebye message, and closes the socket.
     */
    fun stop() {
        listenJob?.cancel()
        notifyJob?.cancel()
        try {
            // The byebye is sent before the close because it needs the still-open socket.
            sendByeByeNotification()
        } catch (_: Exception) {}
        
        try {
            socket?.close()
        } catch (_: Exception) {}
        socket = null
    }

    private fun handleIncomingPacket(message: String, senderAddress: InetAddress, senderPort: Int) {
        // NOTIFY traffic, including our own multicast echoes, is dropped here.
        if (!message.startsWith("M-SEARCH", ignoreCase = true)) return

        val headers = parseHeaders(message)
        // Header keys are lowercased by parseHeaders, so this matches any casing of ST. A request
        // with no ST gets no reply.
        val st = headers["st"] ?: return

        val matches = st.equals("ssdp:all", ignoreCase = true) ||
                      st.equals("upnp:rootdevice", ignoreCase = true) ||
                      st.equals("urn:schemas-upnp-org:device:MediaServer:1", ignoreCase = true) ||
                      st.equals("uuid:$serverUuid", ignoreCase = true)

        if (matches) {
            // The reply echoes the request's ST. For example, ST "ssdp:all" yields USN
            // "uuid:<serverUuid>::ssdp:all".
            sendSearchResponse(senderAddress, senderPort, st)
        }
    }

    private fun sendSearchResponse(targetAddress: InetAddress, targetPort: Int, st: String) {
        val location = "http://$localIp:$httpPort/description.xml"
        // trimIndent turns the whitespace-only last line into an empty line. After the CRLF
        // replace and the appended CRLF, the message ends in the blank line that closes the header
        // block.
        val response = """
            HTTP/1.1 200 OK
            CACHE-CONTROL: max-age=1800
            EXT:
            LOCATION: $location
            SERVER: Android/15 UPnP/1.1 TeleTune/1.7.0
            ST: $st
            USN: uuid:$serverUuid${if (st.startsWith("uuid:", ignoreCase = true)) "" else "::$st"}
            
        """.trimIndent().replace("\n", "\r\n") + "\r\n"

        val data = response.toByteArray(Charsets.UTF_8)
        val packet = DatagramPacket(data, data.size, targetAddress, targetPort)
        try {
            socket?.send(packet)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send SSDP search response: ${e.message}")
        }
    }

    private fun sendAliveNotification() {
        sendMulticastNotify("ssdp:alive")
    }

    private fun sendByeByeNotification() {
        sendMulticastNotify("ssdp:byebye")
    }

    private fun sendMulticastNotify(nts: String) {
        val group = InetAddress.getByName(SSDP_ADDRESS)
        val location = "http://$localIp:$httpPort/description.xml"

        val targets = listOf(
            "upnp:rootdevice",
            "uuid:$serverUuid",
            "urn:schemas-upnp-org:device:MediaServer:1",
            "urn:schemas-upnp-org:service:ContentDirectory:1",
            "urn:schemas-upnp-org:service:ConnectionManager:1"
        )

        // Each call sends five datagrams, one per target. A failed send is ignored, so the
        // remaining targets are still sent.
        for (target in targets) {
            val notify = """
                NOTIFY * HTTP/1.1
                HOST: 239.255.255.250:1900
                NT: $target
                NTS: $nts
                LOCATION: $location
                USN: uuid:$serverUuid${if (target.startsWith("uuid:")) "" else "::$target"}
                CACHE-CONTROL: max-age=1800
                SERVER: Android/15 UPnP/1.1 TeleTune/1.7.0
                
            """.trimIndent().replace("\n", "\r\n") + "\r\n"

            val data = notify.toByteArray(Charsets.UTF_8)
            val packet = DatagramPacket(data, data.size, group, SSDP_PORT)
            try {
                socket?.send(packet)
            } catch (_: Exception) {}
        }
    }

    /**
     * Only the first colon splits a line, so "ST: urn:a:b" gives the key "st" and the value
     * "urn:a:b". Lines without a colon, such as the request line, are skipped, and a repeated key
     * keeps its last value.
     */
    private fun parseHeaders(message: String): Map<String, String> {
        val headers = HashMap<String, String>()
        val lines = message.split("\r\n", "\n")
        for (line in lines) {
            val colonIndex = line.indexOf(':')
            if (colonIndex > 0) {
                val key = line.substring(0, colonIndex).trim().lowercase()
                val value = line.substring(colonIndex + 1).trim()
                headers[key] = value
            }
        }
        return headers
    }
}
