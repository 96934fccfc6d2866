/*
 * Binds one agent card to a callback, so invoking it with no arguments passes that card on.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.model.DiscoverAgentCard

internal class DiscoverLanhuAgentSecondClick(
    private val onAgentClick: (DiscoverAgentCard) -> Unit,
    private val second: DiscoverAgentCard,
): () -> Unit {
    override fun invoke() {
        onAgentClick(second)
    }
}
