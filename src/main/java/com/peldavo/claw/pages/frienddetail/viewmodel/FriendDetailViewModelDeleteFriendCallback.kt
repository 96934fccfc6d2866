/*
 * Runs after a delete attempt to update the cached detail state, publish the conversation deletion
 * and then call onDone. The Result passed in is never inspected, so these steps run whether or not
 * the conversation delete succeeded.
 */
package com.peldavo.claw.pages.frienddetail.viewmodel

import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.friends.model.Friend

internal class FriendDetailViewModelDeleteFriendCallback(
    private val model: FriendDetailViewModel,
    private val onDone: () -> Unit,
    private val target: Friend,
    private val targetIsLobster: Boolean,
) : (Result<Unit>) -> Unit {

    override fun invoke(result: Result<Unit>) {
        if (targetIsLobster) {
            // The entry is keyed by the signed-in user and the target id only, with no group id.
            FriendDetailViewModel.clearCachedDetailStateForTarget(
                AuthState.userId(),
                target.userId,
            )
        } else {
            // A removed friend stays viewable as addable, with remark cleared;
            // lobster entries are dropped from the cache.
            FriendDetailViewModel.writeCachedDetailState(
                AuthState.userId(),
                model.activeGroupId,
                target.userId,
                target.copy(remark = ""),
                FriendDetailRelation.CAN_ADD,
                false,
                false,
            )
        }
        ConversationUiSync.publishConversationDeleted(
            target.userId,
            ConversationType.LOBSTER,
        )
        // Called last, after both the cache update and the conversation update are done.
        onDone()
    }
}
