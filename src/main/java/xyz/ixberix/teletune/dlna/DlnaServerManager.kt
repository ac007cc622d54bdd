/*
 * Runs a single DLNA media server for the process. startServer builds an HTTP server over the
 * download coordinator's library plus an SSDP advertiser, both sharing one UUID, IP and port;
 * stopServer tears both down. Startup runs on an IO coroutine, so callers see STARTING at once and
 * later RUNNING with the server URL, or ERROR with a message. serverState is where status, address
 * and the live stream count are read, and the HTTP server updates that count through a callback.
 */
package xyz.ixberix.teletune.dlna

import android.content.Context
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.ixberix.teletune.dlna.http.DlnaHttpServer
import xyz.ixberix.teletune.dlna.ssdp.SsdpAdvertiser
import xyz.ixberix.teletune.download.TrackDownloadCoordinatorHolder

enum class ServerStatus { STOPPED, STARTING, RUNNING, ERROR }

data class DlnaServerState(
    val status: ServerStatus = ServerStatus.STOPPED,
    val localIp: String? = null,
    val serverUrl: String? = null,
    val errorMessage: String? = null,
    val activeStreamsCount: Int = 0,
)

/** The DLNA media server: the library's tracks over HTTP on port 8200, announced by SSDP. */
object DlnaServerManager {
    private const val TAG = "DlnaServerManager"
    /**
     * Both the listen port and the port in the announced server URL.
     */
    const val HTTP_PORT = 8200

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, which the advertiser is also
     * given.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A name-based UUID from a fixed string, so the server's identity is the same on every start.
     * It becomes the UDN in description.xml and the advertiser's id.
     */
    private val serverUuid = UUID.nameUUIDFromBytes("teletune-dlna".toByteArray()).toString()
    private var httpServer: DlnaHttpServer? = null
    private var advertiser: SsdpAdvertiser? = null

    private val _serverState = MutableStateFlow(DlnaServerState())
    val serverState: StateFlow<DlnaServerState> = _serverState.asStateFlow()

    /**
     * STOPPED or ERROR starts the server; STARTING or RUNNING stops it.
     */
    fun toggleServer(context: Context) {
        if (_serverState.value.status == ServerStatus.STOPPED || _serverState.value.status == ServerStatus.ERROR) {
            startServer(context)
        } else {
            stopServer()
        }
    }

    /**
     * Returns at once when a server is already stored; otherwise it reports STARTING before the
     * launched work begins.
     */
    @Synchronized
    fun startServer(context: Context) {
        if (httpServer != null) return
        _serverState.value = DlnaServerState(status = ServerStatus.STARTING)
        val coordinator = TrackDownloadCoordinatorHolder.getOrCreate(context)
        scope.launch {
            try {
                val ip = localIpv4()
                // Stream count changes arrive as +1 or -1 and are clamped at zero: a count of 0
                // with delta -1 stays 0.
                val server = DlnaHttpServer(HTTP_PORT, context.applicationContext, coordinator.library, coordinator, serverUuid) { delta ->
                    _serverState.update { it.copy(activeStreamsCount = (it.activeStreamsCount + delta).coerceAtLeast(0)) }
                }
                // NanoHTTPD's start with its default socket read timeout and daemon threads.
                server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
                // Stored only after start succeeded, so the null check in startServer sees the
                // server once it is listening.
                httpServer = server
                advertiser = SsdpAdvertiser(serverUuid, ip, HTTP_PORT, scope).also { it.start() }
                _serverState.value = DlnaServerState(ServerStatus.RUNNING, ip, "http://$ip:$HTTP_PORT")
            } catch (e: Exception) {
                Log.w(TAG, "DLNA server failed to start: ${e.message}")
                // If a failure comes after the server was stored, such as in the advertiser, that
                // server is stopped before ERROR is reported.
                httpServer?.stop()
                httpServer = null
                _serverState.value = DlnaServerState(status = ServerStatus.ERROR, errorMessage = e.message)
            }
        }
    }

    /**
     * Stops the advertiser first, then HTTP. The state goes back to its defaults: STOPPED, no
     * address and zero streams.
     */
    @Synchronized
    fun stopServer() {
        advertiser?.stop()
        advertiser = null
        httpServer?.stop()
        httpServer = null
        _serverState.value = DlnaServerState()
    }

    /** The device's address on the local network; loopback when it has none. */
    private fun localIpv4(): String =
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
            ?.hostAddress ?: "127.0.0.1"
}
