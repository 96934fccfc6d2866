/*
 * Function that accepts a Long argument, ignores it and returns Unit.
 */
package com.peldavo.claw.pages.chat.view

internal object ScrollToConversationEndNoOp : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
