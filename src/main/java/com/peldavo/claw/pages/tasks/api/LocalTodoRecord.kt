package com.peldavo.claw.pages.tasks.api

import com.peldavo.claw.pages.tasks.model.TodoItem

internal data class LocalTodoRecord(
    val userId: String,
    val todo: TodoItem,
)
