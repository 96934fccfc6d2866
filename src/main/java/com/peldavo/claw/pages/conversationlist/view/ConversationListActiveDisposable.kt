/*
 * Effect cleanup that marks the conversation list inactive in ConversationUiSync when the owning
 * DisposableEffect leaves composition or restarts.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.DisposableEffectResult
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync

internal class ConversationListActiveDisposable : DisposableEffectResult {
    override fun dispose() {
        ConversationUiSync.setConversationListActive(false)
    }
}
