/*
 * Groups a titled track list, flagged as album or not.
 */
package xyz.ixberix.teletune.ui.screens.explore

import xyz.ixberix.teletune.domain.Track

data class FilterDetailUiModel(
    val title: String,
    val isAlbum: Boolean,
    val tracks: List<Track>
)
