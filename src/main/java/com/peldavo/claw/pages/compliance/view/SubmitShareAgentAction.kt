/*
 * Binds everything the share-from-settings submit needs into one no-argument callback: context,
 * coroutine scope, dialog state, both APIs, the owned-agent state, the conversation type and both
 * conversation ids.
 */
package com.peldavo.claw.pages.compliance.view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.discover.api.DiscoverApi
import com.peldavo.claw.pages.discover.viewmodel.ShareAgentDialogState
import kotlinx.coroutines.CoroutineScope

internal class SubmitShareAgentAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val shareDialogState: MutableState<ShareAgentDialogState>,
    private val discoverApi: DiscoverApi,
    private val currentConversationOwnedAgent: MutableState<ClawProfile?>,
    private val parsedType: ConversationType,
    private val api: ChatApi,
    private val conversationId: String,
    private val rawConversationId: String,
) : () -> Unit {
    override fun invoke() {
        // All work is delegated to submitShareAgentFromSettings; conversationId and
        // rawConversationId share a type, so keep them in this order.
        submitShareAgentFromSettings(
            context,
            scope,
            shareDialogState,
            discoverApi,
            currentConversationOwnedAgent,
            parsedType,
            api,
            conversationId,
            rawConversationId
        )
    }
}
