package xyz.ixberix.teletune.ui

/**
 * Notes for one version, with features and improvements in separate lists.
 */
data class ReleaseNotes(
    val versionName: String,
    val features: List<ReleaseNoteItem>,
    val improvements: List<ReleaseNoteItem>
)
