/*
 * Holds task and friend request lists, a pending count and cachedAt; every field defaults to empty
 * or zero, giving an empty snapshot.
 */
package com.peldavo.claw.pages.tasks.viewmodel

import com.peldavo.claw.pages.tasks.model.LobsterTask
import com.peldavo.claw.pages.tasks.model.TodoItem

internal data class FriendRequestsSnapshot(
    val todoList: List<TodoItem> = emptyList(),
    val pendingCount: Int = 0,
    val taskList: List<LobsterTask> = emptyList(),
    val pendingRequests: List<TodoItem> = emptyList(),
    val historyRequests: List<TodoItem> = emptyList(),
    val cachedAt: Long = 0L
)
