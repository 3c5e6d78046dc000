package com.selvario.composemultiplatformwebview.native_.windows

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * JNA binding to the native Windows web view bridge, which drives WebView2 in a child window.
 * Web views are named by the id that [createWebView] returns; 0 names none.
 */
interface WindowsWebViewNative : Library {

    /** Asked for each URL the view is about to load; returning true blocks the load. */
    fun interface NavigationCallback : Callback {
        fun invoke(url: String): Boolean
    }

    /** Starts the web view environment; [isEnvironmentReady] tells when it can host views. */
    fun initEnvironment(): Boolean

    fun isEnvironmentReady(): Boolean

    fun createWebView(parent: Pointer, javaScriptEnabled: Boolean, allowsFileAccess: Boolean): Int

    fun isWebViewReady(webViewId: Int): Boolean

    fun setNavigationCallback(webViewId: Int, callback: NavigationCallback)

    fun setBounds(webViewId: Int, x: Int, y: Int, width: Int, height: Int)

    fun forceDisplay(webViewId: Int)

    fun navigate(webViewId: Int, url: String)

    fun getCurrentUrl(webViewId: Int): String?

    fun destroyWebView(webViewId: Int)

    companion object {
        val INSTANCE: WindowsWebViewNative = Native.load("WindowsWebView", WindowsWebViewNative::class.java)
    }
}
