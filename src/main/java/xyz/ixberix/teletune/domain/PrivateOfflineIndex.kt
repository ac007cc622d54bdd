package xyz.ixberix.teletune.domain

/**
 * Indice delle tracce per id locale, riferimento Telegram (chat+messaggio, poi file id) e path,
 * consultati in quest'ordine di priorità. Le mappe sono costruite una volta, così ogni ricerca
 * si risolve in O(1) invece che con una scansione della lista.
 */
internal class PrivateOfflineIndex(tracks: List<Track>) {
    private val byLocalId = HashMap<String, Track>()
    private val byMessage = HashMap<Pair<Long, Long>, Track>()
    private val byFileId = HashMap<Int, Track>()
    private val byPath = HashMap<String, Track>()
    /**
     * On a duplicate key putIfAbsent keeps the first track in list order; later duplicates are
     * reachable only through another key.
     */
    init {
        for (t in tracks) {
            if (t.localId.isNotBlank()) byLocalId.putIfAbsent(t.localId, t)
            val chat = t.telegramChatId
            val msg = t.telegramMessageId
            if (chat != null && msg != null) byMessage.putIfAbsent(chat to msg, t)
            t.telegramFileId?.let { byFileId.putIfAbsent(it, t) }
            t.retainedPath?.takeIf { it.isNotBlank() }?.let { byPath.putIfAbsent(it, t) }
        }
    }
    fun find(track: Track): Track? {
        // A non-blank local id missing from the index does not end the search; lookup falls
        // through to message, file id, then path.
        if (track.localId.isNotBlank()) byLocalId[track.localId]?.let { return it }
        val chat = track.telegramChatId
        val msg = track.telegramMessageId
        if (chat != null && msg != null) byMessage[chat to msg]?.let { return it }
        track.telegramFileId?.let { byFileId[it]?.let { t -> return t } }
        track.retainedPath?.takeIf { it.isNotBlank() }?.let { byPath[it]?.let { t -> return t } }
        return null
    }
}
