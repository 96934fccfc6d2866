/*
 * Handler that clears the reply list target by setting the message id state to null.
 */
package com.peldavo.claw.pages.chat.view

internal class ClearReplyListTargetAction(
    private val replyListTargetMessageId: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        replyListTargetMessageId.value = null
    }
}
