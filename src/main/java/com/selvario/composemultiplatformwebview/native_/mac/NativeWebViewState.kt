package com.selvario.composemultiplatformwebview.native_.mac

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.sun.jna.Pointer

/**
 * State of one native macOS web view, created by [rememberNativeWebViewState].
 *
 * [url] is loaded once the view is attached to its window. [navigatingUrl] is the last URL the
 * view started to load, [currentUrl] the one it has committed; [refreshState] updates both.
 */
class NativeWebViewState(
    private val url: String?,
    private val javaScriptEnabled: Boolean,
    private val allowsFileAccess: Boolean,
) {
    var currentUrl by mutableStateOf<String?>(null)
        private set
    var navigatingUrl by mutableStateOf<String?>(null)
        private set

    private val native = MacWebViewNative.INSTANCE
    private var webView: Pointer? = null
    private var attached = false
    private var interceptor: ((String) -> Boolean)? = null
    private var startedUrl: String? = null

    // Held here so that the native side never calls a collected callback.
    private val navigationCallback = MacWebViewNative.NavigationCallback { requestedUrl ->
        val blocked = interceptor?.invoke(requestedUrl) == true
        if (!blocked) startedUrl = requestedUrl
        blocked
    }

    /** [interceptor] is asked for each URL the view is about to load; true blocks it. */
    fun setNavigationInterceptor(interceptor: (String) -> Boolean) {
        this.interceptor = interceptor
    }

    @Synchronized
    fun create(): Boolean {
        if (webView == null) {
            webView = native.createWebView(javaScriptEnabled, allowsFileAccess)
                ?.also { native.setNavigationCallback(it, navigationCallback) }
        }
        return webView != null
    }

    @Synchronized
    fun attachToWindow(window: Pointer): Boolean {
        val view = webView ?: return false
        attached = native.attachToWindow(view, window)
        if (attached) url?.let { native.loadUrl(view, it) }
        return attached
    }

    fun isAttached(): Boolean = attached

    /** Takes a frame from the top left of the content and flips it to the bottom-left origin. */
    @Synchronized
    fun updateFrame(x: Float, y: Float, width: Float, height: Float, windowHeight: Float) {
        webView?.let { native.setFrame(it, x, windowHeight - y - height, width, height) }
    }

    @Synchronized
    fun forceDisplay() {
        webView?.let { native.forceDisplay(it) }
    }

    @Synchronized
    fun refreshState() {
        val view = webView ?: return
        navigatingUrl = startedUrl
        currentUrl = native.getCurrentUrl(view)
    }

    @Synchronized
    fun destroy() {
        webView?.let { native.destroyWebView(it) }
        webView = null
        attached = false
    }
}
