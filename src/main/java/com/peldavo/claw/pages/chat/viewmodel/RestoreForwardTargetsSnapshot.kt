/*
 * Reads the user's cached forward-targets JSON and parses it into a snapshot.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.common.storage.ApiCacheManager

internal fun ChatViewModel.restoreForwardTargetsSnapshot(userId: String): ChatViewModel.ForwardTargetsCacheSnapshot? {
    val content = ApiCacheManager.getForwardTargetsCache(userId)
    // Blank content and a failed parse both yield null.
    if (content.isBlank()) return null
    return runCatching {
        gson.fromJson(content, ChatViewModel.ForwardTargetsCacheSnapshot::class.java)
    }.getOrNull()
}
