package com.selvario.composemultiplatformwebview.native_.mac

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import java.awt.event.ComponentAdapter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Platform-specific window scope extension for NativeWebView on macOS.
 */

/**
 * Renders a native macOS WebView using a WindowScope from Compose Desktop.
 * The receiver WindowScope provides access to the current window.
 *
 * @param state NativeWebViewState to control the view
 * @param modifier Modifier for the Compose overlay that tracks WebView position
 * @param placeholderColor Background color of the Compose overlay
 * @param onCreated Callback invoked when the WebView is created and attached
 * @param onDisposed Callback invoked when the WebView is disposed
 */
@Composable
fun FrameWindowScope.NativeWebViewInWindow(
    state: NativeWebViewState,
    modifier: Modifier = Modifier,
    placeholderColor: Color = Color.White,
    onCreated: (() -> Unit)? = null,
    onDisposed: (() -> Unit)? = null
) {
    val window = this.window
    val density = LocalDensity.current
    val isInitialized = remember(state) { mutableStateOf(false) }

    // Initialize WebView when window is available
    LaunchedEffect(window, state) {
        // The flag stops a second create and attach when the window key changes after a successful
        // attach. If create or attach returns false, the flag stays false, onCreated is never
        // called and the refresh loop below never starts.
        if (!isInitialized.value) {
            val success = state.create()
            if (success) {
                val windowPointer = com.sun.jna.Pointer(window.windowHandle)
                val attached = state.attachToWindow(windowPointer)

                if (attached) {
                    // Setting the flag is a key of the refresh effect, so the effect restarts and
                    // begins polling.
                    isInitialized.value = true
                    onCreated?.invoke()
                }
            }
        }
    }

    // Cleanup on dispose
    DisposableEffect(state) {
        onDispose {
            // destroy runs before onDisposed, so the callback sees the view already torn down. A
            // new state instance also triggers this for the old one.
            state.destroy()
            onDisposed?.invoke()
        }
    }

    // Refresh WebView state periodically
    LaunchedEffect(state, isInitialized.value) {
        if (isInitialized.value) {
            // The loop only ends when the effect is cancelled, on leaving composition or on a key
            // change. delay is the cancellation point, giving one refresh every 500 ms.
            while (true) {
                state.refreshState()
                kotlinx.coroutines.delay(500L)
            }
        }
    }

    // Keep a component listener on the window while this effect is active
    DisposableEffect(window) {
        val listener = object : ComponentAdapter() {}
        window.addComponentListener(listener)
        onDispose {
            window.removeComponentListener(listener)
        }
    }

    // Track position and update WebView frame
    // Laid out anew once the view is attached: bounds that arrive before are dropped.
    key(isInitialized.value) {
        Box(modifier = modifier.background(placeholderColor).onGloballyPositioned { coordinates ->
            if (state.isAttached()) {
                val rect = coordinates.boundsInWindow()
                val scale = density.density
                // Dividing by density turns pixels into logical units: with left=200, right=1000 and
                // scale 2, logicalX is 100 and logicalWidth is 400.
                val logicalX = rect.left / scale
                val logicalY = rect.top / scale
                val logicalWidth = (rect.right - rect.left) / scale
                val logicalHeight = (rect.bottom - rect.top) / scale

                val windowPointer = com.sun.jna.Pointer(window.windowHandle)
                // This is read on every layout pass, so updateFrame always gets the window's current
                // content height.
                val windowHeight = MacWebViewNative.INSTANCE.getWindowContentHeight(windowPointer).toFloat()

                state.updateFrame(logicalX, logicalY, logicalWidth, logicalHeight, windowHeight)
            }
        })
    }
}

/**
 * Renders a native macOS WebView with a URL.
 */
@Composable
fun FrameWindowScope.NativeWebViewInWindow(
    url: String,
    modifier: Modifier = Modifier,
    javaScriptEnabled: Boolean = true,
    allowsFileAccess: Boolean = true,
    placeholderColor: Color = Color.White,
    onCreated: (() -> Unit)? = null,
    onDisposed: (() -> Unit)? = null
) {
    val state = rememberNativeWebViewState(
        url = url,
        javaScriptEnabled = javaScriptEnabled,
        allowsFileAccess = allowsFileAccess
    )

    NativeWebViewInWindow(
        state = state,
        modifier = modifier,
        placeholderColor = placeholderColor,
        onCreated = onCreated,
        onDisposed = onDisposed
    )
}

/**
 * Renders a native macOS WebView using an existing Window reference.
 * This is a simpler API that doesn't require WindowScope.
 */
@Composable
fun NativeWebViewWithWindow(
    window: ComposeWindow,
    state: NativeWebViewState,
    modifier: Modifier = Modifier,
    placeholderColor: Color = Color.White,
    onCreated: (() -> Unit)? = null,
    onDisposed: (() -> Unit)? = null
) {
    val density = LocalDensity.current
    val isInitialized = remember(state) { mutableStateOf(false) }

    // Initialize WebView when window is available
    LaunchedEffect(window, state) {
        // The same rule applies here: a failed create or attach leaves the flag false, so there is
        // no onCreated and no polling.
        if (!isInitialized.value) {
            val success = state.create()
            if (success) {
                val windowPointer = com.sun.jna.Pointer(window.windowHandle)
                val attached = state.attachToWindow(windowPointer)

                if (attached) {
                    isInitialized.value = true
                    onCreated?.invoke()
                }
            }
        }
    }

    // Cleanup on dispose
    DisposableEffect(state) {
        onDispose {
            state.destroy()
            onDisposed?.invoke()
        }
    }

    // Refresh WebView state periodically
    LaunchedEffect(state, isInitialized.value) {
        if (isInitialized.value) {
            // This runs until the effect is cancelled, refreshing every 500 ms.
            while (true) {
                state.refreshState()
                kotlinx.coroutines.delay(500L)
            }
        }
    }

    // Keep a component listener on the window while this effect is active
    DisposableEffect(window) {
        val listener = object : ComponentAdapter() {}
        window.addComponentListener(listener)
        onDispose {
            window.removeComponentListener(listener)
        }
    }

    // Track position and update WebView frame
    // Laid out anew once the view is attached: bounds that arrive before are dropped.
    key(isInitialized.value) {
        Box(modifier = modifier.background(placeholderColor).onGloballyPositioned { coordinates ->
            if (state.isAttached()) {
                val rect = coordinates.boundsInWindow()
                val scale = density.density
                // Pixels divided by density give logical units, as in the overload above.
                val logicalX = rect.left / scale
                val logicalY = rect.top / scale
                val logicalWidth = (rect.right - rect.left) / scale
                val logicalHeight = (rect.bottom - rect.top) / scale

                val windowPointer = com.sun.jna.Pointer(window.windowHandle)
                val windowHeight = MacWebViewNative.INSTANCE.getWindowContentHeight(windowPointer).toFloat()

                state.updateFrame(logicalX, logicalY, logicalWidth, logicalHeight, windowHeight)
            }
        })
    }
}

/**
 * Renders a native macOS WebView with a URL using an existing Window reference.
 */
@Composable
fun NativeWebViewWithWindow(
    window: ComposeWindow,
    url: String,
    modifier: Modifier = Modifier,
    javaScriptEnabled: Boolean = true,
    allowsFileAccess: Boolean = true,
    placeholderColor: Color = Color.White,
    onCreated: (() -> Unit)? = null,
    onDisposed: (() -> Unit)? = null
) {
    val state = rememberNativeWebViewState(
        url = url,
        javaScriptEnabled = javaScriptEnabled,
        allowsFileAccess = allowsFileAccess
    )

    NativeWebViewWithWindow(
        window = window,
        state = state,
        modifier = modifier,
        placeholderColor = placeholderColor,
        onCreated = onCreated,
        onDisposed = onDisposed
    )
}
