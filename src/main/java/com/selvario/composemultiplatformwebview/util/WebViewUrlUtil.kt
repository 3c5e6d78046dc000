/*
 * Extension form of the query encoder; a null receiver yields null.
 */
package com.selvario.composemultiplatformwebview.util

fun String?.encodeUrlParams(): String? {
    return WebViewUrlUtils.encodeUrlParams(this)
}
