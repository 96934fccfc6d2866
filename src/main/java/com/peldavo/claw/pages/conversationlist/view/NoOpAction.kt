/*
 * A shared, stateless no-argument callback that does nothing, used as a placeholder tap handler.
 */
package com.peldavo.claw.pages.conversationlist.view

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
