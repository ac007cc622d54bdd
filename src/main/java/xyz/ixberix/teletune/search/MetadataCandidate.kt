/*
 * Holds one search hit's comparable fields plus the metadata it would supply.
 */
package xyz.ixberix.teletune.search

internal data class MetadataCandidate(
    val title: String,
    val artist: String?,
    val durationSeconds: Long?,
    val info: MetadataInfo,
)
