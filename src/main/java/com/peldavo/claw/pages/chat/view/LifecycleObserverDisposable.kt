/*
 * Undoes a lifecycle observer registration when its Compose effect is disposed, then clears the
 * conversation as active in ConversationUiSync using the id and type given at construction.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val conversationId: String,
    private val parsedConversationType: ConversationType,
) : DisposableEffectResult {
    /**
     * Runs once when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        ConversationUiSync.clearActiveConversation(
            conversationId,
            parsedConversationType,
        )
    }
}
