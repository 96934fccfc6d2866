/*
 * Single-string callback that discards its argument and does nothing.
 */
package com.peldavo.claw.pages.compliance.view

internal object NoOpStringAction : (String) -> Unit {
    override fun invoke(value: String) {
    }
}
