package com.peldavo.claw.pages.chat.view

/**
 * False for empty or whitespace-only strings, and true when any other character is present.
 */
private object AiDisclaimerNotBlank : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotBlank()
}
