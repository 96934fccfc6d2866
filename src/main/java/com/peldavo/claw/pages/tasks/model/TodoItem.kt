package com.peldavo.claw.pages.tasks.model

/**
 * Todo 列表项
 */
data class TodoItem(
    val id: String,
    val title: String,
    val content: String,
    val description: String = "",
    val type: TodoType,
    val status: TodoStatus,
    val userId: String,
    val relatedId: String,
    val relatedUserId: String = "",
    val relatedUserCode: String = "",
    val relatedUserNickname: String = "",
    val relatedUserAvatar: String = "",
    val deadline: String = "",
    val createdAt: String = "",
    val completedAt: String = "",
    val expiresAt: String = "",
    val priority: Int = 0,
    val artifacts: List<String> = emptyList(),
    val actions: List<TodoAction> = emptyList()
)
