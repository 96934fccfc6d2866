/*
 * Focus callback for the invite code input that ignores every focus change.
 */
package com.peldavo.claw.pages.login.view

internal object InviteCodeInputFocusChange : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) = Unit
}
