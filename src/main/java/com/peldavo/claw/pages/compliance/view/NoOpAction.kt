/*
 * No-argument callback whose invocation does nothing at all.
 */
package com.peldavo.claw.pages.compliance.view

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
