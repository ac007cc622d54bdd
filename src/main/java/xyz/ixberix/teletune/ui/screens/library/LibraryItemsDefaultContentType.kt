package xyz.ixberix.teletune.ui.screens.library

// Default content type for library items: every item has no content type.
private object LibraryItemsDefaultContentType :
    (Any?) -> Any? {
    /**
     * Null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
