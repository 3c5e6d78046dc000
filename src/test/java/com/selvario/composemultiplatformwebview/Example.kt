/*
 * Launches a Compose desktop app that shows one of four web view composables, chosen by the first
 * argument, with the remaining arguments as URLs. All branches share the same callbacks: one
 * prints each event and one blocks any URL that contains blocked.example. In the WindowsWebView
 * branch, onCreated sets a remembered flag. That flag keys a LaunchedEffect, which then passes
 * each further URL to state.loadUrl, one second apart.
 */
package com.selvario.composemultiplatformwebview

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

import com.selvario.composemultiplatformwebview.native_.mac.NativeWebView
import com.selvario.composemultiplatformwebview.native_.mac.NativeWebViewInWindow
import com.selvario.composemultiplatformwebview.native_.mac.NativeWebViewWithWindow
import com.selvario.composemultiplatformwebview.native_.mac.rememberNativeWebViewState
import com.selvario.composemultiplatformwebview.native_.windows.WindowsWebView
import com.selvario.composemultiplatformwebview.native_.windows.rememberWindowsWebViewState

import kotlinx.coroutines.delay

/**
 * Example app: `Example <composable> <url> [<url> …]`, where the composable is NativeWebView,
 * NativeWebViewInWindow, NativeWebViewWithWindow or WindowsWebView. The first URL is the initial
 * one; the WindowsWebView loads each further one, a second apart, once it is created. URLs that
 * contain blocked.example are blocked.
 */
fun main(args: Array<String>) {
    // The first argument names the composable, and args.first() throws NoSuchElementException when
    // the program gets no arguments at all.
    val composable = args.first()
    // Every branch passes urls.first() as the initial URL, so at least one URL must follow the
    // composable name or that call throws.
    val urls = args.drop(1)
    val onNavigating = { url: String -> url.contains("blocked.example") }
    val onUrlChanged = { url: String -> println("onUrlChanged: $url") }
    val onCreated = { println("onCreated") }
    val onDisposed = { println("onDisposed") }

    application {
        Window(onCloseRequest = ::exitApplication, title = "Example: $composable") {
            // An unrecognised name reaches error(), which throws IllegalStateException during
            // composition.
            when (composable) {
                "NativeWebView" -> NativeWebView(
                    rememberNativeWebViewState(urls.first(), onNavigating = onNavigating),
                    Modifier.fillMaxSize(),
                    onUrlChanged = onUrlChanged,
                    onCreated = onCreated,
                    onDisposed = onDisposed,
                )
                "NativeWebViewInWindow" -> NativeWebViewInWindow(
                    rememberNativeWebViewState(urls.first(), onNavigating = onNavigating),
                    Modifier.fillMaxSize(),
                    onCreated = onCreated,
                    onDisposed = onDisposed,
                )
                "NativeWebViewWithWindow" -> NativeWebViewWithWindow(
                    window,
                    rememberNativeWebViewState(urls.first(), onNavigating = onNavigating),
                    Modifier.fillMaxSize(),
                    onCreated = onCreated,
                    onDisposed = onDisposed,
                )
                "WindowsWebView" -> {
                    val state = rememberWindowsWebViewState(urls.first(), onNavigating = onNavigating)
                    // The flag is remembered so it survives recomposition; onCreated flips it from
                    // false to true once.
                    var created by remember { mutableStateOf(false) }
                    // Keyed on created, the effect starts with created false and does nothing,
                    // then restarts when it becomes true. With URLs [a, b, c], b loads about 1 s
                    // after creation and c about 2 s after, because the delay comes before each
                    // load.
                    LaunchedEffect(created) {
                        if (created) urls.drop(1).forEach { delay(1000); state.loadUrl(it) }
                    }
                    // The onCreated given here both prints and sets created, which starts the
                    // timed loads above.
                    WindowsWebView(
                        state,
                        Modifier.fillMaxSize(),
                        onUrlChanged = onUrlChanged,
                        onCreated = { onCreated(); created = true },
                        onDisposed = onDisposed,
                    )
                }
                else -> error("Unknown composable: $composable")
            }
        }
    }
}
