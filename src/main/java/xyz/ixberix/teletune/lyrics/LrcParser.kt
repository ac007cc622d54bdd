package xyz.ixberix.teletune.lyrics

/** Parses LRC text: "[mm:ss.xx] text" lines, several time tags per line allowed; tag lines such as [ar:...] are skipped. */
object LrcParser {
    private val timeTag = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    fun parse(lrc: String): List<LrcLine> =
        lrc.lineSequence().flatMap { raw ->
            val tags = timeTag.findAll(raw).toList()
            val text = raw.replace(timeTag, "").trim()
            tags.map { tag ->
                val (minutes, seconds, fraction) = tag.destructured
                val fractionMs = when (fraction.length) {
                    0 -> 0L
                    1 -> fraction.toLong() * 100
                    2 -> fraction.toLong() * 10
                    else -> fraction.toLong()
                }
                LrcLine(minutes.toLong() * 60_000 + seconds.toLong() * 1_000 + fractionMs, text)
            }
        }.sortedBy { it.timestampMs }.toList()

    /** The index of the line sung at [positionMs]: the last one that has started, or -1 before the first. */
    fun activeIndex(lines: List<LrcLine>, positionMs: Long): Int = lines.indexOfLast { it.timestampMs <= positionMs }
}
