/*
 * Tracks whether the device has internet and whether the default network uses Wi-Fi or Ethernet,
 * and exposes both as StateFlows seeded from a direct query of the active network. A
 * default-network callback registered at construction keeps them current. Availability and
 * capability changes read that network's capabilities, a loss re-queries the active network, and
 * unavailability clears both. If registration throws, the flows are refreshed once from the direct
 * queries and then receive no further updates. The callback stays registered until unregister is
 * called.
 */
package xyz.ixberix.teletune.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Osserva la connettività di rete dell'app.
 *
 * [isOnline] è `true` quando la rete attiva dichiara la capacità Internet.
 * [isWifiOrEthernet] è `true` quando la connessione attiva usa Wi-Fi o Ethernet (niente dati
 * mobili).
 */
class NetworkConnectivityMonitor(context: Context) {

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager

    /**
     * Kotlin runs property initializers top to bottom, so connectivityManager must stay declared
     * above this line; otherwise it would still be null when checkInitialConnectivity reads it
     * here.
     */
    private val _isOnline = MutableStateFlow(checkInitialConnectivity())
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    private val _isWifiOrEthernet = MutableStateFlow(checkInitialWifiOrEthernet())
    val isWifiOrEthernet: StateFlow<Boolean> = _isWifiOrEthernet.asStateFlow()

    /**
     * Declared before the init block so that it is already assigned when it is passed to
     * registerDefaultNetworkCallback.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            updateCapabilities(network)
        }

        override fun onLost(network: Network) {
            // Al momento della perdita controlla se c'è ancora un'altra rete attiva
            _isOnline.value = checkInitialConnectivity()
            _isWifiOrEthernet.value = checkInitialWifiOrEthernet()
        }

        override fun onUnavailable() {
            _isOnline.value = false
            _isWifiOrEthernet.value = false
        }

        // Overwrites whatever onAvailable set. For example, a cellular network with INTERNET gives
        // online true and Wi-Fi/Ethernet false, while a Wi-Fi network without INTERNET gives
        // online false and Wi-Fi/Ethernet true.
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            val hasInternet =
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            _isOnline.value = hasInternet
            val isWifiOrEth =
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            _isWifiOrEthernet.value = isWifiOrEth
        }
    }

    init {
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } catch (e: Exception) {
            // Se la registrazione fallisce, usa lo stato attuale della rete
            _isOnline.value = checkInitialConnectivity()
            _isWifiOrEthernet.value = checkInitialWifiOrEthernet()
        }
    }

    private fun updateCapabilities(network: Network) {
        val caps = connectivityManager.getNetworkCapabilities(network)
        // If the capabilities are null, online falls back to true, while the `== true` checks
        // below turn null into false for Wi-Fi/Ethernet.
        _isOnline.value = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: true
        val isWifiOrEth =
            (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) ||
                    (caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true)
        _isWifiOrEthernet.value = isWifiOrEth
    }

    /**
     * Returns false when there is no active network or its capabilities cannot be read. It is also
     * used to seed the flow and to refresh it after a loss.
     */
    fun checkInitialConnectivity(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun checkInitialWifiOrEthernet(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Exceptions are swallowed, so a second call, or a call after registration failed in init,
     * does not throw.
     */
    fun unregister() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {
        }
    }
}
