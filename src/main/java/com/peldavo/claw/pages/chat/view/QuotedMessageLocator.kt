/*
 * Stores a quoted message id as the pending locate target, replacing any previous value.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState

internal class QuotedMessageLocator(
    private val pendingQuotedLocateMessageId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(quotedMessageId: String) {
        pendingQuotedLocateMessageId.value = quotedMessageId
    }
}
