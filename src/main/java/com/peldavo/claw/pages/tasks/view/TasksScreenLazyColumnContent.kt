/*
 * Builds the friend request part of the tasks list from the view model. A pending section passes
 * each request's id to handleFriendRequest, with an action from resolveRejectAction in the first
 * callback and from resolveAcceptAction in the second. A history section shows handled requests
 * without passing either callback.
 */
package com.peldavo.claw.pages.tasks.view

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R
import com.peldavo.claw.pages.tasks.viewmodel.TasksViewModel

internal class TasksScreenLazyColumnContent(
    private val viewModel: TasksViewModel
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // stringResource is composable, so it is called inside the item content lambda, which is a
        // composable scope, rather than directly in invoke.
        lazyColumn.item {
            FriendRequestSection(
                stringResource(R.string.pages_contacts_request_pending_section),
                stringResource(R.string.pages_contacts_request_pending_empty),
                viewModel.pendingFriendRequests,
                true,
                { request -> viewModel.handleFriendRequest(request.id, resolveRejectAction(request)) },
                { request -> viewModel.handleFriendRequest(request.id, resolveAcceptAction(request)) }
            )
        }
        // The history section is only shown once some requests have been handled.
        if (viewModel.handledFriendRequests.isNotEmpty()) {
            // The history section passes false where the pending section passes true.
            lazyColumn.item {
                FriendRequestSection(
                    stringResource(R.string.pages_contacts_request_history_section),
                    stringResource(R.string.pages_contacts_request_history_empty),
                    viewModel.handledFriendRequests,
                    false
                )
            }
        }
    }
}
