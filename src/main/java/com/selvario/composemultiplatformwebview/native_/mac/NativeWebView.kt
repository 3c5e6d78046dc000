package com.selvario.composemultiplatformwebview.native_.mac

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.awt.LocalAwtWindow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import com.sun.jna.Pointer

import java.awt.KeyboardFocusManager
import java.awt.Window

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Creates and remembers a [NativeWebViewState].
 *
 * The state is recreated when [javaScriptEnabled] or [allowsFileAccess] change.
 * A non-null [onNavigating] is installed as the navigation interceptor.
 */
@Composable
fun rememberNativeWebViewState(
    url: String? = null,
    javaScriptEnabled: Boolean = true,
    allowsFileAccess: Boolean = true,
    onNavigating: ((url: String) -> Boolean)? = null,
): NativeWebViewState {
    // The state is keyed only on these two flags, so a later change to url alone keeps the
    // existing state and its initial url.
    val state = remember(javaScriptEnabled, allowsFileAccess) {
        NativeWebViewState(url, javaScriptEnabled, allowsFileAccess)
    }
    // A null onNavigating installs nothing, so any interceptor set earlier stays in place.
    LaunchedEffect(onNavigating) {
        onNavigating?.let { state.setNavigationInterceptor(it) }
    }
    return state
}

/**
 * Composable that renders a native macOS web view.
 *
 * Lays out a placeholder filled with [placeholderColor]; the native view is
 * attached to the enclosing [ComposeWindow] and its frame follows the
 * placeholder's bounds in the window.
 *
 * @param state The [NativeWebViewState] from [rememberNativeWebViewState].
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun NativeWebView(
    state: NativeWebViewState,
    modifier: Modifier = Modifier,
    placeholderColor: Color = Color.White,
    onUrlChanged: ((String) -> Unit)? = null,
    onCreated: (() -> Unit)? = null,
    onDisposed: (() -> Unit)? = null,
) {
    var composeWindow by remember { mutableStateOf<ComposeWindow?>(null) }
    var isInitialized by remember(state) { mutableStateOf(false) }
    // Frame updates use this 800 until the first native height query finishes.
    var cachedWindowHeight by remember { mutableStateOf(800f) }
    var pendingFrameJob by remember { mutableStateOf<Job?>(null) }
    var pendingBounds by remember { mutableStateOf<Rect?>(null) }
    var lastReportedUrl by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val density: Density = LocalDensity.current
    val ownWindow = LocalAwtWindow.current

    LaunchedEffect(Unit) {
        // This runs once, so if no ComposeWindow is found here, the web view is never created or
        // attached.
        composeWindow = findComposeWindow(ownWindow)
    }

    // The effect reads its key, not the state: a run started before the window was found would
    // otherwise go on with it until the restart cancels it, before onCreated.
    val foundWindow = composeWindow
    LaunchedEffect(foundWindow, state) {
        val window = foundWindow ?: return@LaunchedEffect
        // isInitialized keeps create and attach to a single run for each state, even if
        // composeWindow changes later.
        if (!isInitialized && state.create()) {
            val windowPointer = Pointer(window.windowHandle)
            if (state.attachToWindow(windowPointer)) {
                isInitialized = true
                withContext(Dispatchers.IO) {
                    cachedWindowHeight = MacWebViewNative.INSTANCE.getWindowContentHeight(windowPointer).toFloat()
                }
                onCreated?.invoke()
                delay(100)
                state.forceDisplay()
            }
        }
    }

    // Notify when URL changes
    LaunchedEffect(state.currentUrl, state.navigatingUrl) {
        // currentUrl takes precedence over navigatingUrl; repeats of the last reported value are
        // dropped.
        val url = state.currentUrl ?: state.navigatingUrl
        if (url != null && url != lastReportedUrl) {
            lastReportedUrl = url
            onUrlChanged?.invoke(url)
        }
    }

    // Cleanup on dispose
    DisposableEffect(state) {
        onDispose {
            // Cancel the throttled frame job first so that updateFrame cannot run after destroy
            // when the state instance is replaced.
            pendingFrameJob?.cancel()
            state.destroy()
            onDisposed?.invoke()
        }
    }

    // Periodically refresh the native state and window height while attached
    LaunchedEffect(state, isInitialized) {
        // The loop polls every 200 ms and is cancelled when state or isInitialized changes or this
        // composable leaves.
        if (!isInitialized) return@LaunchedEffect
        while (true) {
            delay(200)
            withContext(Dispatchers.IO) { state.refreshState() }
            composeWindow?.let { window ->
                val windowPointer = Pointer(window.windowHandle)
                withContext(Dispatchers.IO) {
                    cachedWindowHeight = MacWebViewNative.INSTANCE.getWindowContentHeight(windowPointer).toFloat()
                }
            }
        }
    }

    // Laid out anew once the view is attached: bounds that arrive before are dropped.
    key(isInitialized) {
        Box(
            modifier = modifier
                .background(placeholderColor)
                .onGloballyPositioned { coords ->
                    if (!state.isAttached()) return@onGloballyPositioned
                    pendingBounds = coords.boundsInWindow()

                    // Each new layout pass cancels the pending job, so bursts of changes within 32 ms
                    // collapse into one updateFrame using the latest bounds.
                    pendingFrameJob?.cancel()
                    pendingFrameJob = scope.launch {
                        delay(32) // frame throttle
                        val bounds = pendingBounds ?: return@launch
                        // Convert from pixels to density-independent units, e.g. left 300 px at
                        // density 2.0 gives x 150.
                        val x = bounds.left / density.density
                        val y = bounds.top / density.density
                        val w = (bounds.right - bounds.left) / density.density
                        val h = (bounds.bottom - bounds.top) / density.density
                        // The height is read at launch time and may still be the 800 default.
                        val windowHeight = cachedWindowHeight
                        withContext(Dispatchers.IO) {
                            state.updateFrame(x, y, w, h, windowHeight)
                        }
                    }
                },
        )
    }
}

/**
 * Convenience overload that creates the state internally.
 *
 * @param url Initial URL to load.
 * @param modifier Compose layout modifier.
 * @param javaScriptEnabled Allow JavaScript execution.
 * @param allowsFileAccess Allow file:// URL loading.
 * @param placeholderColor Background color of the placeholder area.
 */
@Composable
fun NativeWebView(
    url: String,
    modifier: Modifier = Modifier,
    javaScriptEnabled: Boolean = true,
    allowsFileAccess: Boolean = true,
    placeholderColor: Color = Color.White,
) {
    val state = rememberNativeWebViewState(
        url = url,
        javaScriptEnabled = javaScriptEnabled,
        allowsFileAccess = allowsFileAccess,
    )
    // This overload passes no URL, creation or disposal callbacks.
    NativeWebView(state = state, modifier = modifier, placeholderColor = placeholderColor)
}

/**
 * Tries [ownWindow], the window that holds the composable, first, then the focused window, then
 * the active one, then any open ComposeWindow; returns null if none exists.
 */
private fun findComposeWindow(ownWindow: Window?): ComposeWindow? {
    if (ownWindow is ComposeWindow) return ownWindow

    val focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow
    if (focused is ComposeWindow) return focused

    val active = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
    if (active is ComposeWindow) return active

    return Window.getWindows().filterIsInstance<ComposeWindow>().firstOrNull()
}
