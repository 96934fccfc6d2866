package com.peldavo.claw.pages.login.view

// Default callback for the phone input that ignores the value
internal object PhoneInputFocusChangeHandler : (Boolean) -> Unit {
    /**
     * Ignores both true and false, for inputs whose focus changes need no reaction.
     */
    override fun invoke(value: Boolean) = Unit
}
