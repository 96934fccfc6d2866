/*
 * Saves a Discover payload string in ApiCacheManager under the given user id.
 */
package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.common.storage.ApiCacheManager

internal fun persistDiscoverCacheAction(userId: String, payload: String) {
    ApiCacheManager.saveDiscoverCache(userId, payload)
}
