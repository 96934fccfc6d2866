/*
 * No-argument callback whose invocation has no effect at all.
 */
package com.peldavo.claw.pages.compliance.view

internal object NoOpUnitAction : () -> Unit {
    override fun invoke() {
    }
}
