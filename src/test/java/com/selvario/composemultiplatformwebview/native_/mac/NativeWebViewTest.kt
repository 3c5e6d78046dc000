/*
 * Tests the macOS composables in real Compose windows by polling the events list and the state
 * each test fills. javaScript is Compose state that is read when the state is remembered. Flipping
 * it mid-test makes the content produce a new NativeWebViewState, and the tests expect the old
 * view to be disposed and the new one created and loaded. Each test closes its window at the end.
 */
package com.selvario.composemultiplatformwebview.native_.mac

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.FrameWindowScope

import com.selvario.composemultiplatformwebview.TestWindow

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class NativeWebViewTest {

    private val url = "https://example.com/start"
    /**
     * Because this is Compose state, changing it recomposes the window content; the tests count a
     * second creation after the change.
     */
    private var javaScript by mutableStateOf(true)

    @Test
    fun `NativeWebView reports creation, the initial URL and disposal, and creates a new state's view`() {
        // This is reassigned on every composition, so after the flag changes it refers to the
        // newest state.
        lateinit var state: NativeWebViewState
        val test = TestWindow { events ->
            state = rememberNativeWebViewState(url, javaScriptEnabled = javaScript)
            NativeWebView(
                state,
                onUrlChanged = { events += "url $it" },
                onCreated = { events += "created" },
                onDisposed = { events += "disposed" },
            )
        }
        test.await("the initial URL") { "url $url" in test.events }
        javaScript = false
        // Two "created" events mean the second view exists, and state by then points at the second
        // state.
        test.await("the new state's URL") { test.events.count { it == "created" } == 2 && state.currentUrl == url }
        test.close()
        test.await("disposal") { test.events.count { it == "disposed" } == 2 }
        // The exact list expects only the first view to report its URL through onUrlChanged; the
        // second view's load is checked through currentUrl instead.
        assertEquals(listOf("created", "url $url", "disposed", "created", "disposed"), test.events)
    }

    @Test
    fun `NativeWebViewInWindow loads its URL in the window of its scope, again for a new state`() =
        assertLoadsEachState { state, created, disposed ->
            NativeWebViewInWindow(state, onCreated = created, onDisposed = disposed)
        }

    @Test
    fun `NativeWebViewWithWindow loads its URL in the window it is handed, again for a new state`() =
        assertLoadsEachState { state, created, disposed ->
            NativeWebViewWithWindow(window, state, onCreated = created, onDisposed = disposed)
        }

    /** Shows [webView] with a state whose flag then changes: each state is created, loaded and destroyed. */
    private fun assertLoadsEachState(
        webView: @Composable FrameWindowScope.(NativeWebViewState, created: () -> Unit, disposed: () -> Unit) -> Unit,
    ) {
        lateinit var state: NativeWebViewState
        val test = TestWindow { events ->
            state = rememberNativeWebViewState(url, javaScriptEnabled = javaScript)
            webView(state, { events += "created" }, { events += "disposed" })
        }
        // These composables take no onUrlChanged, so loading is checked through state.currentUrl.
        test.await("the initial URL") { "created" in test.events && state.currentUrl == url }
        javaScript = false
        // The expected order puts the old view's disposal before the new view's creation.
        test.await("the new state's URL") { test.events == listOf("created", "disposed", "created") && state.currentUrl == url }
        test.close()
        // The four events are created, disposed, created, disposed.
        test.await("disposal") { test.events.size == 4 }
        // Here state is the second state, so this checks that its view is detached after the
        // window closes.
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
        // This sleep leaves time for a load that must not happen before the checks below.
        Thread.sleep(600)
        assertNull(state.currentUrl)
        // The question is expected before the "created" event, and no "url" event follows it.
        assertEquals(listOf("asked $blocked", "created"), test.events)
        test.close()
    }
}
