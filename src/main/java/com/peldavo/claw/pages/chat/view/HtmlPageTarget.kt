/*
 * Describes what an HTML view loads, either a URL or inline HTML with an optional base URL, each
 * carrying a cache key.
 */
package com.peldavo.claw.pages.chat.view

internal sealed interface HtmlPageTarget {
    val cacheKey: String

    data class Url(val url: String) : HtmlPageTarget {
        override val cacheKey: String = url
    }

    data class Data(
        val html: String,
        val baseUrl: String?,
        override val cacheKey: String
    ) : HtmlPageTarget
}
