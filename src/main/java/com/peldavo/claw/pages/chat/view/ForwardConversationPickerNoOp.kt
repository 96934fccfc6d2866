/*
 * Zero-argument callback that does nothing when invoked, returning Unit.
 */
package com.peldavo.claw.pages.chat.view

internal object ForwardConversationPickerNoOp : (() -> Unit) {
    override fun invoke() = Unit
}
