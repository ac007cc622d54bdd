/*
 * Lazily builds one TdLibEngine per process, bound to the application context, using
 * double-checked locking.
 */
package xyz.ixberix.teletune.telegram

import android.content.Context

/**
 * Holder singleton process-wide per [TdLibEngine].
 */
object TdLibEngineHolder {
    private val lock = Any()
    @Volatile
    var instance: TdLibEngine? = null

    fun getOrCreate(context: Context): TdLibEngine = instance ?: synchronized(lock) {
        // Rechecks under the lock so concurrent first callers all receive the same engine.
        instance ?: TdLibEngine(context.applicationContext).also { instance = it }
    }
}
