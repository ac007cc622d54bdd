/*
 * Pairs an optional artwork URL with an optional album name; either is null when unknown.
 */
package xyz.ixberix.teletune.search

data class MetadataInfo(
    val artworkUrl: String?,
    val album: String?,
)
