/*
 * Wraps a mapped message and its conversation type as a function that takes an Int, so the pair
 * can be passed wherever an (Int) -> Unit action is expected.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.network.im.push.IMBackgroundMessageNotifier
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType

internal class EmitMappedMessageAction(
    private val mapped: Message,
    private val mappedConversationType: ConversationType,
) : (Int) -> Unit {
    /**
     * The Int argument is discarded; each call forwards the same captured message and type to the
     * notifier.
     */
    override fun invoke(ignored: Int) {
        IMBackgroundMessageNotifier.notifyIfNeeded(mapped, mappedConversationType)
    }
}
