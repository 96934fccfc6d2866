/*
 * Waits 240 ms, then refreshes the cached Discover backdrop for the given key.
 */
package com.peldavo.claw.pages.discover.view

import android.view.View
import kotlinx.coroutines.delay

internal suspend fun captureDiscoverBackdrop(view: View, backdropCacheKey: String) {
    delay(240)
    // Any exception thrown while capturing is discarded here.
    runCatching { DiscoverBackdropCache.captureIfStale(view, backdropCacheKey) }
}
