@file:JvmName("TrackScreenLifecycleKt")

package com.peldavo.claw.common.lifecycle

import android.os.Bundle

// Logs the bundle's own arguments, skipping the navigation library's internal keys.
internal fun Bundle?.toSimpleLog(): String {
    if (this == null) return "{}"
    val keys = keySet()
        .filterNot { key -> key.startsWith(NAV_INTERNAL_ARG_PREFIX) }
        .sorted()
    if (keys.isEmpty()) return "{}"
    return keys.joinToString(prefix = "{", postfix = "}") { key ->
        "$key=${get(key)}"
    }
}

// Keeps the route's path segments up to the first argument placeholder.
internal fun resolvePageId(routePattern: String): String {
    val pageIdSource = routePattern.substringBefore("?")
    val segments = mutableListOf<String>()
    for (segment in pageIdSource.split("/")) {
        // Example: "detail/{id}?tab={tab}" gives "detail".
        if (segment.startsWith("{") || segment.endsWith("}")) {
            break
        }
        segments.add(segment)
    }
    // A route starting with a placeholder, such as "{id}", leaves no segments, so the
    // query-stripped route is returned as is.
    return segments.joinToString("/").ifBlank { pageIdSource }
}

private const val NAV_INTERNAL_ARG_PREFIX = "android-support-nav:"
