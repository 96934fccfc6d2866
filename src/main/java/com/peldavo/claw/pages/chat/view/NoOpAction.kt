/*
 * A single shared zero-argument callback that does nothing when invoked.
 */
package com.peldavo.claw.pages.chat.view

internal data object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
