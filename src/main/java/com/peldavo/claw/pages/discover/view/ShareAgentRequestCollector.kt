/*
 * A flow collector that passes every launch request it receives to openShareAgentRequest, together
 * with the view model it holds.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.viewmodel.DiscoverShareAgentLaunchRequest
import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class ShareAgentRequestCollector(private val viewModel: DiscoverViewModel) : FlowCollector<DiscoverShareAgentLaunchRequest> {
    /**
     * Requests are handled one at a time in the order they are emitted, because the next value is
     * only delivered after this emit returns.
     */
    override suspend fun emit(value: DiscoverShareAgentLaunchRequest) = openShareAgentRequest(viewModel = viewModel, request = value)
}
