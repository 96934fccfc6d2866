/*
 * Supplies the suspend block that submitShareAgent hands to launch: it holds the view model, the
 * agent and the already normalized description and quick commands, and sends one of two api calls.
 * An agent that already has a published copy gets an update request; otherwise a first share
 * request is sent.
 */
package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.common.network.api.ShareAgentSubmitRequest
import com.peldavo.claw.common.network.api.UpdateShareAgentRequest
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile

// Updates the already published agent, or submits it for sharing the first time.
internal class SubmitShareAgentAction(
    private val hasPublishedAgent: Boolean,
    private val viewModel: DiscoverViewModel,
    private val agent: ClawProfile,
    private val normalizedDescription: String,
    private val normalizedCommands: List<String>
) : suspend () -> Unit {
  public override suspend fun invoke() {
    if (hasPublishedAgent) {
      // The status string follows agent.isShared.
      viewModel.api.updateShareAgent(
          UpdateShareAgentRequest(
              agent.id,
              agent.name.trim(),
              normalizedDescription,
              agent.avatarUrl.trim(),
              normalizedCommands,
              if (agent.isShared) "published" else "unpublished",
          ))
    } else {
      viewModel.api.shareAgent(
          ShareAgentSubmitRequest(
              agent.id,
              agent.name.trim(),
              normalizedDescription,
              agent.avatarUrl.trim(),
              normalizedCommands,
          ))
    }
  }
}
