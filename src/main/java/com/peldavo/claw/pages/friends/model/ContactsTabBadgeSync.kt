/*
 * Keeps one pending friend request count in a singleton StateFlow. Writers call
 * setPendingFriendRequestCount, and collectors of pendingFriendRequestCount get the latest value
 * immediately. Setting a value equal to the current one emits nothing.
 */
package com.peldavo.claw.pages.friends.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 中文注释：通讯录相关角标的轻量同步总线，保存待处理好友请求条数。
 */
object ContactsTabBadgeSync {
    private val _pendingFriendRequestCount = MutableStateFlow(0)
    val pendingFriendRequestCount: StateFlow<Int> = _pendingFriendRequestCount.asStateFlow()

    /**
     * 更新待处理好友请求条数（负数按 0 处理）。
     *
     * @param count 待处理条数。
     */
    fun setPendingFriendRequestCount(count: Int) {
        _pendingFriendRequestCount.value = count.coerceAtLeast(0)
    }
}
