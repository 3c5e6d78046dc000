package com.selvario.composemultiplatformwebview.native_.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.awt.LocalAwtWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity

import java.awt.Canvas
import java.awt.KeyboardFocusManager
import java.awt.Rectangle
import java.awt.Window

import javax.swing.JLayeredPane
import javax.swing.SwingUtilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Creates and remembers a [WindowsWebViewState] with the specified configuration.
 *
 * ## Example
 *
 * ```kotlin
 * val webViewState = rememberWindowsWebViewState(
 *    url = "https://github.com",
 *    javaScriptEnabled = true,
 *    onNavigating = { url ->
 *        url.contains("blocked.example")
 *    }
 * )
 * ```
 *
 * @param url Initial URL to load.
 * @param javaScriptEnabled Whether JavaScript should be enabled in the WebView.
 * @param allowsFileAccess Whether file access should be allowed in the WebView.
 * @param onNavigating Navigation interceptor set on the state when not null.
 * @return A remembered [WindowsWebViewState] instance.
 */
@Composable
fun rememberWindowsWebViewState(
    url: String? = null,
    javaScriptEnabled: Boolean = true,
    allowsFileAccess: Boolean = true,
    onNavigating: ((String) -> Boolean)? = null,
): WindowsWebViewState {
    // The state is keyed only on the two flags. A changed url does not rebuild it, because
    // initialUrl is read once at creation. Changing either flag creates a new state.
    val state = remember(javaScriptEnabled, allowsFileAccess) {
        WindowsWebViewState(
            initialUrl = url,
            javaScriptEnabled = javaScriptEnabled,
            allowsFileAccess = allowsFileAccess
        )
    }

    // A null interceptor sets nothing, so an interceptor set earlier stays in place.
    LaunchedEffect(onNavigating) {
        onNavigating?.let { state.setNavigationInterceptor(it) }
    }

    return state
}

/**
 * A web view component for Windows.
 *
 * @param state The state holder for the web view. Create using [rememberWindowsWebViewState].
 * @param modifier Modifier to be applied to the placeholder area.
 * @param placeholderColor Background color of the placeholder area.
 * @param onUrlChanged Callback invoked when the current URL changes.
 * @param onCreated Callback invoked when the WebView is ready.
 * @param onDisposed Callback invoked when the WebView is destroyed.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun WindowsWebView(
    state: WindowsWebViewState,
    modifier: Modifier = Modifier,
    placeholderColor: Color = Color.Transparent,
    onUrlChanged: ((String) -> Unit)? = null,
    onCreated: (() -> Unit)? = null,
    onDisposed: (() -> Unit)? = null,
) {
    val density = LocalDensity.current
    val coscope = rememberCoroutineScope()
    val ownWindow = LocalAwtWindow.current
    var composeWindow by remember { mutableStateOf<ComposeWindow?>(null) }
    var isInitialized by remember(state) { mutableStateOf(false) }
    var lastReportedUrl by remember { mutableStateOf<String?>(null) }
    var canvas by remember { mutableStateOf<Canvas?>(null) }
    // The placeholder's latest bounds in the window, in AWT units, for the canvas created after the
    // first layout.
    var placeholderBounds by remember { mutableStateOf<Rectangle?>(null) }

    LaunchedEffect(Unit) {
        // If no ComposeWindow is found, composeWindow stays null and the creation effect never
        // re-runs, so the web view is never created.
        composeWindow = findComposeWindow(ownWindow)
    }

    // The effect reads its key, not the state: a run started before the window was found would
    // otherwise go on with it until the restart cancels it, leaving its canvas behind.
    val foundWindow = composeWindow
    LaunchedEffect(foundWindow, state) {
        val window = foundWindow ?: return@LaunchedEffect

        // Initialize the environment before creating the canvas
        if (isInitialized || !state.create()) return@LaunchedEffect

        // Wait for the environment to be ready
        var envWaitAttempts = 0
        // Polls for up to 100 × 50 ms = 5 s.
        while (!WindowsWebViewNative.INSTANCE.isEnvironmentReady() && envWaitAttempts < 100) {
            delay(50)
            envWaitAttempts++
        }

        // Checked again because the loop also ends on timeout.
        if (!WindowsWebViewNative.INSTANCE.isEnvironmentReady()) {
            println("[WindowsWebView] Environment failed to initialize")
            return@LaunchedEffect
        }

        // Create the canvas on the EDT
        val canvasCreated = suspendCancellableCoroutine<Canvas?> { continuation ->
            SwingUtilities.invokeLater {
                try {
                    val c = Canvas().apply {
                        background = java.awt.Color.WHITE
                        placeholderBounds?.let { setBounds(it) }
                    }

                    // Add canvas to layered pane at a high z-order
                    window.layeredPane.add(c, JLayeredPane.POPUP_LAYER, 0)

                    continuation.resume(c, null)
                } catch (e: Exception) {
                    // A null canvas makes the effect return before attaching.
                    continuation.resume(null, null)
                }
            }
        }

        // Stored in composable state so disposal, the bounds retries and the positioning callback
        // can reach it.
        canvas = canvasCreated
        // Wait for the canvas to be displayable and have proper size
        var attempts = 0
        // Up to 50 × 50 ms = 2.5 s. Attaching goes ahead even if the canvas never gets a size.
        while (attempts < 50) {
            delay(50)
            val current = canvas
            if (current != null && current.isDisplayable && current.width > 0 && current.height > 0) break
            attempts++
        }

        val attachedCanvas = canvas ?: return@LaunchedEffect

        // Attach the web view to the canvas
        if (!state.attachToWindow(attachedCanvas)) return@LaunchedEffect
        // Set only after a successful attach. This starts the bounds-retry and refresh effects
        // keyed on it.
        isInitialized = true

        // Wait for the web view to be ready
        var readyAttempts = 0
        // Up to 5 s. The steps below run whether or not the web view reported ready.
        while (!WindowsWebViewNative.INSTANCE.isWebViewReady(state.getWebViewId()) && readyAttempts < 100) {
            delay(50)
            readyAttempts++
        }

        // Ensure bounds are set after everything is ready
        if (attachedCanvas.width > 0 && attachedCanvas.height > 0) {
            state.updateBounds(0, 0, attachedCanvas.width, attachedCanvas.height)
        }

        delay(100)

        // Ensure display is set
        state.forceDisplay()

        // Load the pending URL, if any
        state.pendingUrl?.let { pendingUrl ->
            delay(200)
            state.loadUrl(pendingUrl)
        }

        // Not invoked if any earlier step returned early.
        onCreated?.invoke()
    }

    // Update bounds when isInitialized becomes true
    LaunchedEffect(isInitialized) {
        if (isInitialized) {
            // Multiple attempts to ensure bounds are set
            val delayTimes = listOf(100L, 200L, 300L, 500L, 700L, 1000L, 1500L, 2000L)
            // Cumulative waits are 100, 300, 600 … 6300 ms, so bounds are reapplied through late
            // layout changes.
            for (delayTime in delayTimes) {
                delay(delayTime)

                val currentCanvas = canvas

                if (currentCanvas != null && currentCanvas.width > 0 && currentCanvas.height > 0) {
                    state.updateBounds(0, 0, currentCanvas.width, currentCanvas.height)
                    state.forceDisplay()
                }
            }
        }
    }

    // Track URL changes
    LaunchedEffect(state.currentUrl, state.navigatingUrl) {
        // currentUrl is preferred over navigatingUrl. lastReportedUrl keeps the same URL from
        // being reported twice in a row.
        val url = state.currentUrl ?: state.navigatingUrl
        if (url != null && url != lastReportedUrl) {
            lastReportedUrl = url
            onUrlChanged?.invoke(url)
        }
    }

    // Cleanup on dispose
    DisposableEffect(state) {
        onDispose {
            // MUST remove canvas on EDT (Event Dispatch Thread)
            canvas?.let { c ->
                SwingUtilities.invokeLater {
                    // parent is null if the canvas was already detached.
                    c.parent?.remove(c)
                }
            }

            // Runs right away, before the queued canvas removal on the EDT.
            state.destroy()

            onDisposed?.invoke()
        }
    }

    // Refresh the state every 200ms on the IO dispatcher
    LaunchedEffect(state, isInitialized) {
        // The loop only starts once initialized. It is cancelled when a key changes or the
        // composable leaves.
        if (!isInitialized) return@LaunchedEffect

        while (true) {
            delay(200)
            // refreshState runs off the UI thread.
            withContext(Dispatchers.IO) {
                state.refreshState()
            }
        }
    }

    // Placeholder whose window bounds drive the canvas position and size
    Spacer(
        modifier = modifier
            .background(placeholderColor)
            .onGloballyPositioned { coordinates ->
                // Window coordinates are used because the canvas sits in the window's layered
                // pane. toInt truncates, e.g. 10.7 becomes 10.
                // Dividing by density turns Compose pixels into AWT units: 300 at 1.5 gives 200.
                val bounds = coordinates.boundsInWindow()
                val x = (bounds.left / density.density).toInt()
                val y = (bounds.top / density.density).toInt()
                val width = (bounds.width / density.density).toInt()
                val height = (bounds.height / density.density).toInt()
                placeholderBounds = Rectangle(x, y, width, height)
                // The canvas follows the placeholder from its creation on, so that it has a size to
                // attach with; the web view's bounds follow once it is attached.
                if (canvas == null) return@onGloballyPositioned

                if (width > 0 && height > 0) {
                    canvas?.let { c ->
                        if (c.x != x || c.y != y || c.width != width || c.height != height) {
                            SwingUtilities.invokeLater {
                                c.setBounds(x, y, width, height)
                                // The web view fills the canvas, so its origin is always 0,0.
                                state.updateBounds(0, 0, width, height)
                                coscope.launch {
                                    delay(50)
                                    state.forceDisplay()
                                }
                            }
                        }
                    }
                }
            }
    )
}

/**
 * Simplified WebView component with just URL.
 *
 * ## Usage
 *
 * simple usage:
 * ```kotlin
 * WindowsWebView(
 *    url = "https://github.com"
 * )
 * ```
 *
 * @param url URL to load.
 * @param modifier Modifier to be applied to the WebView.
 * @param javaScriptEnabled Whether JavaScript should be enabled in the WebView.
 * @param allowsFileAccess Whether file access should be allowed in the WebView.
 * @param placeholderColor Background color of the placeholder area.
 * @param onUrlChanged Callback invoked when the URL changes.
 */
@Composable
fun WindowsWebView(
    url: String,
    modifier: Modifier = Modifier,
    javaScriptEnabled: Boolean = true,
    allowsFileAccess: Boolean = true,
    placeholderColor: Color = Color.Transparent,
    onUrlChanged: ((String) -> Unit)? = null,
) {
    // This overload passes no onCreated or onDisposed, and changing url does not reload the page.
    val state = rememberWindowsWebViewState(
        url = url,
        javaScriptEnabled = javaScriptEnabled,
        allowsFileAccess = allowsFileAccess
    )

    WindowsWebView(
        state = state,
        modifier = modifier,
        onUrlChanged = onUrlChanged,
        placeholderColor = placeholderColor
    )
}

/**
 * Helper to find a ComposeWindow among the AWT windows, [ownWindow], the one that holds the
 * composable, first.
 */
private fun findComposeWindow(ownWindow: Window?): ComposeWindow? {
    if (ownWindow is ComposeWindow) return ownWindow

    // Try to get the active Compose window from the focused window
    val focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow
    // Otherwise the focused window comes first, then the active one, then the first ComposeWindow
    // found. With several windows open, the choice depends on focus.
    if (focusedWindow is ComposeWindow) {
        return focusedWindow
    }

    // Try to get the active window
    val activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
    if (activeWindow is ComposeWindow) {
        return activeWindow
    }

    // Fallback: enumerate all windows
    return Window.getWindows()
        .filterIsInstance<ComposeWindow>()
        .firstOrNull()
}
