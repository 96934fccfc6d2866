package com.peldavo.claw.pages.friendadd.viewmodel

/**
 * 搜索结果项模型。
 */
data class AddFriendResult(
    val mode: AddFriendSearchMode,
    val keyword: String,
    val userId: String,
    val displayName: String,
    val avatar: String,
    val subtitle: String,
    val relationState: AddFriendRelationState
)
