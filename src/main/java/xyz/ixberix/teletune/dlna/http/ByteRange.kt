package xyz.ixberix.teletune.dlna.http

/**
 * Rappresenta un range di byte richiesto dal renderer (HTTP Range request).
 * @property start offset iniziale (inclusivo)
 * @property end offset finale (inclusivo)
 * @property totalLength lunghezza totale del contenuto
 */
data class ByteRange(
    val start: Long,
    val end: Long,
    val totalLength: Long
) {
    /**
     * Both ends are inclusive: start 0, end 99 gives 100 bytes.
     */
    val length: Long get() = end - start + 1
}
