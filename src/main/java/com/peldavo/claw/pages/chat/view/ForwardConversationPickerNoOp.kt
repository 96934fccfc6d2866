package com.peldavo.claw.pages.chat.view

/**
 * One shared stateless instance, so the callback never differs between recompositions.
 */
private object ForwardConversationPickerNoOp : (() -> Unit) {
    override fun invoke() = Unit
}
