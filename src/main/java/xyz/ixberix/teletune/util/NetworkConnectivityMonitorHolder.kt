package xyz.ixberix.teletune.util

import android.content.Context

/**
 * Tiene vivo il [NetworkConnectivityMonitor] per tutta la durata del processo.
 *
 * Il monitor registra un [android.net.ConnectivityManager.NetworkCallback] al momento della
 * creazione e lo rimuove soltanto quando viene chiamato [NetworkConnectivityMonitor.unregister]:
 * un'istanza condivisa evita di registrare un nuovo callback per ogni monitor creato.
 */
object NetworkConnectivityMonitorHolder {
    @Volatile
    var instance: NetworkConnectivityMonitor? = null
    private val lock = Any()

    /**
     * With double-checked locking, the volatile read skips the lock once set, and the second check
     * inside keeps two threads from each registering a callback.
     */
    fun getOrCreate(context: Context): NetworkConnectivityMonitor =
        instance ?: synchronized(lock) {
            instance ?: NetworkConnectivityMonitor(context.applicationContext).also {
                instance = it
            }
        }
}
