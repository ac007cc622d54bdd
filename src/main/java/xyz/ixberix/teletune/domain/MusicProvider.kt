/*
 * Two-step suspending contract: search returns candidates, and select resolves one into a Track.
 */
package xyz.ixberix.teletune.domain

interface MusicProvider {
    suspend fun search(query: String): List<SearchResult>
    suspend fun select(result: SearchResult): Track
}
