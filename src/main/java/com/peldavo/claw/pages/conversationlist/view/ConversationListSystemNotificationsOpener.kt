/*
 * Opens the system notifications page after asking the view model to load notifications with the
 * flag set to true.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel

internal class ConversationListSystemNotificationsOpener(
    private val viewModel: ConversationListViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadSystemNotifications(true)
        RouterManager.navigate("pages/system/notifications")
    }
}
