package xyz.ixberix.teletune.dlna.http

/**
 * Utility per la gestione delle HTTP Range request (`Range: bytes=start-end`).
 */
object HttpRangeHelper {

    /**
     * Analizza l'header `Range` HTTP e restituisce un [ByteRange] se valido.
     *
     * @param rangeHeader il valore dell'header `Range`, es. `"bytes=0-"`
     * @param totalLength la dimensione totale del contenuto in byte
     * @return il [ByteRange] con start+end inclusivi, oppure null se rangeHeader è null, malformato o fuori dai limiti
     */
    fun parseRangeHeader(rangeHeader: String?, totalLength: Long): ByteRange? {
        // Empty or unknown-size content cannot satisfy any range.
        if (rangeHeader.isNullOrBlank() || totalLength <= 0) return null

        val trimmed = rangeHeader.trim()
        if (!trimmed.startsWith("bytes=", ignoreCase = true)) return null

        val rangeValue = trimmed.substring("bytes=".length).trim()
        // Only one range is supported; a list such as "0-1,5-9" leaves "1,5" in the end part,
        // which fails to parse and yields null.
        val parts = rangeValue.split("-")
        if (parts.isEmpty()) return null

        return try {
            val startStr = parts[0].trim()
            val endStr = if (parts.size > 1) parts[1].trim() else ""

            when {
                // suffix range "-N"
                startStr.isEmpty() && endStr.isNotEmpty() -> {
                    // Suffix "-N" means the last N bytes: total 1000, "-200" gives 800..999;
                    // "-5000" is clamped to 0..999.
                    val suffixLength = endStr.toLong()
                    if (suffixLength <= 0) return null
                    ByteRange(
                        start = (totalLength - suffixLength).coerceAtLeast(0L),
                        end = totalLength - 1,
                        totalLength = totalLength
                    )
                }

                startStr.isNotEmpty() && endStr.isEmpty() -> {
                    val start = startStr.toLong()
                    // A start at or past the content end is unsatisfiable.
                    if (start < 0 || start >= totalLength) return null
                    ByteRange(start = start, end = totalLength - 1, totalLength = totalLength)
                }

                startStr.isNotEmpty() && endStr.isNotEmpty() -> {
                    val start = startStr.toLong()
                    // An end beyond the content is clamped: total 1000, "500-2000" gives 500..999.
                    // A start past the content, as in "1500-2000", then exceeds the clamped end
                    // and returns null.
                    val end = endStr.toLong().coerceAtMost(totalLength - 1)
                    if (start < 0 || start > end) return null
                    ByteRange(start = start, end = end, totalLength = totalLength)
                }

                else -> null
            }
        } catch (_: Exception) {
            // Non-numeric bounds throw NumberFormatException, which becomes null.
            null
        }
    }
}
