package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.tasks.model.TodoItem

/** Id 精确匹配 */
internal class TodoItemIdMatcher(private val todoId: String) : (TodoItem) -> Boolean {
    /**
     * Exact, case-sensitive match; the first matching item wins in find-style calls.
     */
    override fun invoke(it: TodoItem): Boolean = it.id == todoId
}
