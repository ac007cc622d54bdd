/*
 * Checks HttpRangeHelper.parseRangeHeader against a 1000-byte resource: a usable range resolves to
 * an inclusive start and end plus the total, and any other gives null.
 */
package xyz.ixberix.teletune.dlna.http

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HttpRangeHelperTest {

    @Test
    fun `valid, open-ended and suffix ranges are resolved, malformed ones are refused`() {
        assertEquals(ByteRange(0, 99, 1000), HttpRangeHelper.parseRangeHeader("bytes=0-99", 1000))
        assertEquals(ByteRange(500, 999, 1000), HttpRangeHelper.parseRangeHeader("bytes=500-", 1000))
        // A suffix of 200 means the last 200 bytes, 800 to 999.
        assertEquals(ByteRange(800, 999, 1000), HttpRangeHelper.parseRangeHeader("bytes=-200", 1000))
        // An end past the resource is cut to 999.
        assertEquals(ByteRange(500, 999, 1000), HttpRangeHelper.parseRangeHeader("bytes=500-2000", 1000))
        assertNull(HttpRangeHelper.parseRangeHeader("bytes=abc-", 1000))
        assertNull(HttpRangeHelper.parseRangeHeader("items=0-9", 1000))
        assertNull(HttpRangeHelper.parseRangeHeader("bytes=1000-", 1000))
        assertNull(HttpRangeHelper.parseRangeHeader("bytes=0-1,5-9", 1000))
    }
}
