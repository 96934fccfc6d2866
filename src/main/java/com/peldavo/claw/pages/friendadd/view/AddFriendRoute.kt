package com.peldavo.claw.pages.friendadd.view

import android.net.Uri

/**
 * 中文注释：生成“添加朋友”结果页路由，统一对 keyword/source 做 URI 编码。
 */
internal fun buildAddFriendResultRoute(keyword: String, source: String): String {
    // Keyword and source are both trimmed, a blank source becomes "search", and both are
    // percent-encoded so characters such as "&" or "=" cannot break the query. For example,
    // keyword " a&b " with source "" gives "pages/friend/add?keyword=a%26b&source=search".
    val normalizedKeyword = Uri.encode(keyword.trim())
    val normalizedSource = source.trim().ifBlank { "search" }
    return "pages/friend/add?keyword=$normalizedKeyword&source=${Uri.encode(normalizedSource)}"
}
