package com.peldavo.claw.pages.conversationlist.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 聊天 Tab 角标的未读总数：会话列表刷新后写入，登出时清零，底部导航读取。
 */
object ChatTabBadgeSync {
    private val totalUnread = MutableStateFlow(0)

    val totalUnreadCount: StateFlow<Int> = totalUnread.asStateFlow()

    fun setTotalUnreadCount(count: Int) {
        totalUnread.value = count.coerceAtLeast(0)
    }
}
