/*
 * Wraps onStart as a no-argument action that always passes null.
 */
package com.peldavo.claw.pages.discover.view

@Suppress("FunctionName")
internal class DiscoverAgentStartAction(
    private val onStart: (String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onStart(null)
    }
}
