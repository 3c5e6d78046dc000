package com.selvario.composemultiplatformwebview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.awaitApplication

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

/** Shows [content] in a Compose window, as an app does, until [close]; [events] collects what it reports. */
@OptIn(DelicateCoroutinesApi::class)
class TestWindow(content: @Composable FrameWindowScope.(events: MutableList<String>) -> Unit) {
    val events: MutableList<String> = CopyOnWriteArrayList()
    lateinit var window: ComposeWindow
    private var open by mutableStateOf(true)

    init {
        GlobalScope.launch(Dispatchers.Swing) {
            awaitApplication {
                if (open) Window(onCloseRequest = {}) {
                    this@TestWindow.window = window
                    // Content starts once the window has the focus, so that a test knows which window has it.
                    var focused by remember { mutableStateOf(false) }
                    LaunchedEffect(Unit) {
                        while (!window.isFocused) delay(50)
                        focused = true
                    }
                    if (focused) content(events)
                }
            }
        }
    }

    fun close() {
        open = false
    }

    /** Waits up to 15 s for [condition]. */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; events: $events" }
            Thread.sleep(50)
        }
    }
}
