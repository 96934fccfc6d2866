/*
 * Binds a context and the state holding the agent owned by the current conversation, which may be
 * null, into a no-argument callback that calls navigateToShareCurrentAgent.
 */
package com.peldavo.claw.pages.compliance.view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile

internal class ShareCurrentAgentAction(
    private val context: Context,
    private val currentConversationOwnedAgentState: MutableState<ClawProfile?>
) : () -> Unit {
    override fun invoke() {
        navigateToShareCurrentAgent(
            context = context,
            currentConversationOwnedAgentState = currentConversationOwnedAgentState
        )
    }
}
