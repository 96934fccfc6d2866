package com.peldavo.claw.common.network.api

private const val TENCENT_AT_ALL_TAG = "__kImSDK_MesssageAtALL__"
private const val LEGACY_TENCENT_AT_ALL_TAG = "_MessageAtAll_"

// Matches both the current and the legacy Tencent IM "@all" user id.
private fun isAtAllTag(userId: String): Boolean {
    // Whitespace around the id is trimmed first, so a padded tag still counts as @all.
    val normalized = userId.trim()
    return normalized == TENCENT_AT_ALL_TAG || normalized == LEGACY_TENCENT_AT_ALL_TAG
}
