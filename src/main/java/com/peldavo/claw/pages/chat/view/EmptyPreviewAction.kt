/*
 * A shared no-argument callback whose invocation does nothing.
 */
package com.peldavo.claw.pages.chat.view

internal object EmptyPreviewAction : () -> Unit {
    override fun invoke() = Unit
}
