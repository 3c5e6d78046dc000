package com.selvario.composemultiplatformwebview.native_.windows

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.sun.jna.Native
import com.sun.jna.Pointer

import java.awt.Canvas

/**
 * State of one Windows web view, created by [rememberWindowsWebViewState].
 *
 * [navigatingUrl] is the last URL the view started to load, [currentUrl] the one it has
 * committed; [refreshState] updates both.
 */
class WindowsWebViewState(
    initialUrl: String?,
    private val javaScriptEnabled: Boolean,
    private val allowsFileAccess: Boolean,
) {
    var currentUrl by mutableStateOf<String?>(null)
        private set
    var navigatingUrl by mutableStateOf<String?>(null)
        private set

    /** The URL to load once the view is attached: the initial one, or one asked for before. */
    var pendingUrl: String? = initialUrl
        private set

    private val native = WindowsWebViewNative.INSTANCE
    private var webViewId = 0
    private var interceptor: ((String) -> Boolean)? = null
    private var startedUrl: String? = null

    // Held here so that the native side never calls a collected callback.
    private val navigationCallback = WindowsWebViewNative.NavigationCallback { requestedUrl ->
        val blocked = interceptor?.invoke(requestedUrl) == true
        if (!blocked) startedUrl = requestedUrl
        blocked
    }

    /** [interceptor] is asked for each URL the view is about to load; true blocks it. */
    fun setNavigationInterceptor(interceptor: (String) -> Boolean) {
        this.interceptor = interceptor
    }

    /** Starts the web view environment. */
    fun create(): Boolean = native.initEnvironment()

    /** Creates the web view as a child of [canvas]'s native window. */
    @Synchronized
    fun attachToWindow(canvas: Canvas): Boolean {
        if (webViewId == 0) {
            webViewId = native.createWebView(Pointer(Native.getComponentID(canvas)), javaScriptEnabled, allowsFileAccess)
            if (webViewId != 0) native.setNavigationCallback(webViewId, navigationCallback)
        }
        return webViewId != 0
    }

    fun getWebViewId(): Int = webViewId

    fun isAttached(): Boolean = webViewId != 0

    @Synchronized
    fun updateBounds(x: Int, y: Int, width: Int, height: Int) {
        if (isAttached()) native.setBounds(webViewId, x, y, width, height)
    }

    @Synchronized
    fun forceDisplay() {
        if (isAttached()) native.forceDisplay(webViewId)
    }

    /** Navigates the view to [url], or keeps it as [pendingUrl] until the view is attached. */
    @Synchronized
    fun loadUrl(url: String) {
        if (!isAttached()) {
            pendingUrl = url
            return
        }
        pendingUrl = null
        native.navigate(webViewId, url)
    }

    @Synchronized
    fun refreshState() {
        if (!isAttached()) return
        navigatingUrl = startedUrl
        currentUrl = native.getCurrentUrl(webViewId)
    }

    @Synchronized
    fun destroy() {
        if (isAttached()) native.destroyWebView(webViewId)
        webViewId = 0
    }
}
