/*
 * A single release-note entry, a heading with its description text.
 */
package xyz.ixberix.teletune.ui

data class ReleaseNoteItem(
    val title: String,
    val description: String
)
