package com.selvario.composemultiplatformwebview.native_.mac

import com.selvario.composemultiplatformwebview.TestWindow

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class NativeWebViewTest {

    private val url = "https://example.com/start"

    @Test
    fun `NativeWebView reports creation, the initial URL and disposal`() {
        val test = TestWindow { events ->
            NativeWebView(
                rememberNativeWebViewState(url),
                onUrlChanged = { events += "url $it" },
                onCreated = { events += "created" },
                onDisposed = { events += "disposed" },
            )
        }
        test.await("the initial URL") { "url $url" in test.events }
        test.close()
        test.await("disposal") { "disposed" in test.events }
        assertEquals(listOf("created", "url $url", "disposed"), test.events)
    }

    @Test
    fun `NativeWebViewInWindow loads its URL in the window of its scope`() {
        lateinit var state: NativeWebViewState
        val test = TestWindow { events ->
            state = rememberNativeWebViewState(url)
            NativeWebViewInWindow(state, onCreated = { events += "created" }, onDisposed = { events += "disposed" })
        }
        test.await("the initial URL") { "created" in test.events && state.currentUrl == url }
        test.close()
        test.await("disposal") { "disposed" in test.events }
        assertEquals(false, state.isAttached())
    }

    @Test
    fun `NativeWebViewWithWindow loads its URL in the window it is handed`() {
        lateinit var state: NativeWebViewState
        val test = TestWindow { events ->
            state = rememberNativeWebViewState(url)
            NativeWebViewWithWindow(window, state, onCreated = { events += "created" }, onDisposed = { events += "disposed" })
        }
        test.await("the initial URL") { "created" in test.events && state.currentUrl == url }
        test.close()
        test.await("disposal") { "disposed" in test.events }
        assertEquals(false, state.isAttached())
    }

    @Test
    fun `a URL that onNavigating blocks is not loaded`() {
        val blocked = "https://blocked.example/"
        lateinit var state: NativeWebViewState
        val test = TestWindow { events ->
            state = rememberNativeWebViewState(blocked, onNavigating = { events += "asked $it"; true })
            NativeWebView(state, onUrlChanged = { events += "url $it" }, onCreated = { events += "created" })
        }
        test.await("the question") { "asked $blocked" in test.events && "created" in test.events }
        Thread.sleep(600)
        assertNull(state.currentUrl)
        assertEquals(listOf("asked $blocked", "created"), test.events)
        test.close()
    }
}
