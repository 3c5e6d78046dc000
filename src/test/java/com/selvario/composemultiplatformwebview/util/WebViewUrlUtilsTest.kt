/*
 * Checks that WebViewUrlUtils.encodeUrlParams and the String? extension give the same result.
 */
package com.selvario.composemultiplatformwebview.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WebViewUrlUtilsTest {

    /**
     * Every case is asserted through both entry points.
     */
    private fun assertEncodes(expected: String?, url: String?) {
        assertEquals(expected, WebViewUrlUtils.encodeUrlParams(url))
        assertEquals(expected, url.encodeUrlParams())
    }

    @Test
    fun `values are encoded, keys, port and path kept`() {
        assertEncodes("https://example.com/search?q=a+b&lang=en", "https://example.com/search?q=a b&lang=en")
        // "Jörg" becomes "J%C3%B6rg", "/" and "=" inside a value are encoded, and a key without a
        // value stays as it is.
        assertEncodes("http://localhost:8080/api/v1?name=J%C3%B6rg&path=a%2Fb%3Dc&flag", "http://localhost:8080/api/v1?name=Jörg&path=a/b=c&flag")
    }

    @Test
    fun `input without a query, that does not parse, or null is returned as it is`() {
        assertEncodes("https://example.com/path#top", "https://example.com/path#top")
        // Text that does not parse as a URL is returned unchanged.
        assertEncodes("not a url?q=a b", "not a url?q=a b")
        assertEncodes(null, null)
    }
}
