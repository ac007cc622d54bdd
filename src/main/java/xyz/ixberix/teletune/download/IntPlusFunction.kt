package xyz.ixberix.teletune.download

/**
 * Somma di due interi, usata come riduttore nella pipeline di download.
 */
internal object IntPlusFunction : Function2<Int, Int, Int> {
    /**
     * Plain Int addition: Int.MAX_VALUE + 1 wraps to Int.MIN_VALUE.
     */
    override fun invoke(
        acc: Int,
        next: Int,
    ): Int = acc + next
}
