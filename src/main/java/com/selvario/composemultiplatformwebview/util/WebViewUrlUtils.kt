/*
 * Rebuilds a URL with each key=value query value form-encoded as UTF-8, returning the input
 * unchanged if it has no query or fails to parse.
 */
package com.selvario.composemultiplatformwebview.util

import java.net.URL
import java.net.URLEncoder

object WebViewUrlUtils {
        fun encodeUrlParams(url: String?): String? {
            if (url == null) return null
            return try {
                val urlObj = URL(url)

                // Keeps only protocol, host, explicit port and path; user info and fragment are
                // dropped.
                val baseUrl = buildString {
                    append(urlObj.protocol).append("://").append(urlObj.host)
                    if (urlObj.port != -1) append(":").append(urlObj.port)
                    append(urlObj.path)
                }

                // Example: query a=b c&flag becomes a=b+c&flag; keys stay unencoded.
                val queryParams = urlObj.query?.split("&")?.joinToString("&") { param ->
                    // Only parameters of the form key=value get their value encoded
                    val parts = param.split("=", limit = 2)
                    if (parts.size == 2) {
                        "${parts[0]}=${URLEncoder.encode(parts[1], "UTF-8")}"
                    } else {
                        param
                    }
                }

                if (queryParams != null) {
                    "$baseUrl?$queryParams"
                } else {
                    url
                }
            } catch (e: Exception) {
                // A malformed URL, such as one lacking a protocol, returns the original string.
                e.printStackTrace()
                url
            }
        }
    }
