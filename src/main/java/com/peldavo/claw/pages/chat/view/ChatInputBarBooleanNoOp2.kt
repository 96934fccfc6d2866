/*
 * Boolean callback that ignores its argument and does nothing.
 */
package com.peldavo.claw.pages.chat.view

internal object ChatInputBarBooleanNoOp2 : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
