package xyz.ixberix.teletune.ui.components

// Content type used for every item when none is supplied.
object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * Always null, so every item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
