/*
 * Suspending Telegram operations: authorize with an API id and hash, and resolve a username to a
 * Long id.
 */
package xyz.ixberix.teletune.domain

interface TelegramClient {
    suspend fun authorize(
        apiId: Int,
        apiHash: String,
    )

    suspend fun resolveUsername(username: String): Long
}
