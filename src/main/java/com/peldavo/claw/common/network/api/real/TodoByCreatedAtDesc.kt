package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.tasks.model.TodoItem

/** Todo：按 [TodoItem.createdAt] **新→旧**。 */
private val TODO_CREATED_DESC = Comparator<TodoItem> { a, b ->
    compareValues(b.createdAt.parseEpochMillis(), a.createdAt.parseEpochMillis())
}
