/*
 * Tests the Windows web view in two ways: end to end through the composable, and through
 * WindowsWebViewState alone before any attach. The end-to-end test shows the view only after a
 * second window holds the focus. It checks the canvas in the popup layer against the content pane
 * size, and checks that a blocked URL leaves currentUrl alone. It also checks that a new state
 * reloads the initial URL and that hiding the view removes its canvas.
 */
package com.selvario.composemultiplatformwebview.native_.windows

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.selvario.composemultiplatformwebview.TestWindow

import java.awt.Canvas

import javax.swing.JLayeredPane

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WindowsWebViewTest {

    @Test
    fun `WindowsWebView loads the initial and a later URL, skips a blocked one, follows a new state and removes its canvas`() {
        val first = "https://example.com/first"
        val blocked = "https://blocked.example/"
        val second = "https://example.com/second"
        // Starting hidden lets the window compose and take focus before any web view exists.
        var shown by mutableStateOf(false)
        var javaScript by mutableStateOf(true)
        var composed = false
        lateinit var state: WindowsWebViewState
        val test = TestWindow { events ->
            composed = true
            state = rememberWindowsWebViewState(first, javaScript, onNavigating = { it.contains("blocked.example") })
            if (shown) {
                WindowsWebView(
                    state,
                    Modifier.fillMaxSize(),
                    onUrlChanged = { events += "url $it" },
                    onCreated = { events += "created" },
                    onDisposed = { events += "disposed" },
                )
            }
        }
        // TestWindow runs its content only after the window has the focus, so composed signals
        // that point.
        test.await("the window") { composed }
        // The view is shown while another window has the focus.
        val other = TestWindow { events -> events += "focused" }
        other.await("the other window") { "focused" in other.events }
        shown = true
        test.await("the initial URL") { "created" in test.events && "url $first" in test.events }
        // single() throws unless the popup layer holds exactly one component.
        fun canvas() = test.window.layeredPane.getComponentsInLayer(JLayeredPane.POPUP_LAYER).single() as Canvas
        assertEquals(test.window.contentPane.size, canvas().size)

        state.loadUrl(blocked)
        // After this wait, currentUrl must still be the first URL, since the interceptor blocks
        // the load.
        Thread.sleep(600)
        assertEquals(first, state.currentUrl)
        state.loadUrl(second)
        test.await("the second URL") { "url $second" in test.events }

        javaScript = false
        test.await("the new state's URL") { test.events.count { it == "created" } == 2 && state.currentUrl == first }
        // The canvas is kept here so its parent can be checked after disposal.
        val canvas = canvas()
        assertEquals(test.window.contentPane.size, canvas.size)

        shown = false
        // A null parent means the canvas has been removed from the layered pane.
        test.await("disposal") { test.events.count { it == "disposed" } == 2 && canvas.parent == null }
        assertEquals(listOf("created", "url $first", "url $second", "disposed", "created", "url $first", "disposed"), test.events)
        other.close()
        test.close()
    }

    @Test
    fun `a URL asked for before the view is attached waits as the pending one`() {
        // This state is never attached, so its webViewId stays 0.
        val state = WindowsWebViewState("https://example.com/first", javaScriptEnabled = true, allowsFileAccess = true)
        // With no view attached, loadUrl only records the URL as pendingUrl and replaces the
        // initial one.
        state.loadUrl("https://example.com/later")
        assertEquals("https://example.com/later", state.pendingUrl)
    }
}
