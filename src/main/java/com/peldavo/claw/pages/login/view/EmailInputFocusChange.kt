/*
 * Focus callback for the email input that ignores every focus change.
 */
package com.peldavo.claw.pages.login.view

internal object EmailInputFocusChange : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) = Unit
}
