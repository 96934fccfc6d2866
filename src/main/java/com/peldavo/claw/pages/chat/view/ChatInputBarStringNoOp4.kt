/*
 * String callback that ignores its argument and does nothing.
 */
package com.peldavo.claw.pages.chat.view

internal object ChatInputBarStringNoOp4 : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
