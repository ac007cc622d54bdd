package xyz.ixberix.teletune.data

// Bound reference to RoomMusicLibrary.isPrivatePath, used as the classifier when upsertMerged merges rows.
internal class IsPrivatePathRef(private val library: RoomMusicLibrary) : (String) -> Boolean {
    /**
     * Delegates on every call, and no result is cached between merges.
     */
    override fun invoke(path: String): Boolean = library.isPrivatePath(path)
}
