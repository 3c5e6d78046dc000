package com.selvario.composemultiplatformwebview.native_.mac

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * JNA binding to the native macOS web view bridge, which drives a WebKit view in an NSWindow.
 */
interface MacWebViewNative : Library {

    /** Asked for each URL the view is about to load; returning true blocks the load. */
    fun interface NavigationCallback : Callback {
        fun invoke(url: String): Boolean
    }

    fun createWebView(javaScriptEnabled: Boolean, allowsFileAccess: Boolean): Pointer?

    fun attachToWindow(webView: Pointer, window: Pointer): Boolean

    fun setNavigationCallback(webView: Pointer, callback: NavigationCallback)

    fun loadUrl(webView: Pointer, url: String)

    /** Sets the frame in points, with the origin at the bottom left of the window's content. */
    fun setFrame(webView: Pointer, x: Float, y: Float, width: Float, height: Float)

    fun forceDisplay(webView: Pointer)

    fun getCurrentUrl(webView: Pointer): String?

    fun destroyWebView(webView: Pointer)

    fun getWindowContentHeight(window: Pointer): Double

    companion object {
        val INSTANCE: MacWebViewNative = Native.load("MacWebView", MacWebViewNative::class.java)
    }
}
