/*
 * Parameterless callback that always returns false, for callers needing a Boolean provider.
 */
package com.peldavo.claw.pages.chat.view

internal object ChatInputBarFalseProvider : () -> Boolean {
    override fun invoke(): Boolean = false
}
