/*
 * Cleanup for the lifecycle-observer effect: it unregisters the observer from the owner's
 * lifecycle first and then marks the conversation list inactive, so no lifecycle events reach the
 * observer after disposal.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync

internal class ConversationListObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        ConversationUiSync.setConversationListActive(false)
    }
}
