package com.peldavo.claw.pages.tasks.view

import com.peldavo.claw.pages.tasks.model.TodoItem

// Default no-op handler for a FriendRequestSection action.
internal object FriendRequestSectionNoOpFirst : (TodoItem) -> Unit {
    /**
     * Ignores the item, so this section action does nothing when invoked.
     */
    override fun invoke(it: TodoItem) {
    }
}
