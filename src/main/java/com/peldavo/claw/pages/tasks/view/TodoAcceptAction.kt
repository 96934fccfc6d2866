package com.peldavo.claw.pages.tasks.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.viewmodel.TasksViewModel

class TodoAcceptAction(
    private val viewModel: TasksViewModel,
    private val item: TodoItem
) : () -> Unit {
    override fun invoke() {
        viewModel.handleTodo(item.id, "accept")
        // Navigation back happens only after handleTodo has been called with the item's id.
        RouterManager.back()
    }
}
