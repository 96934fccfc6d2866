/*
 * A shared singleton action that does nothing when invoked.
 */
package com.peldavo.claw.pages.discover.view

internal object DiscoverLanhuHeaderNoOp : () -> Unit {
    override fun invoke() = Unit
}
