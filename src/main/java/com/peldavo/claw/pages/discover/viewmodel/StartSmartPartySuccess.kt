/*
 * Turns smart group recommendations into the smart party dialog: matching stops, unusable plans
 * are filtered out, an empty result emits a localized error, and otherwise the valid plans are
 * stored and the dialog opens on the first one.
 */
package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.SmartGroupRecommendation

internal class StartSmartPartySuccess(
    private val viewModel: DiscoverViewModel,
    private val normalizedTopic: String,
) : (List<SmartGroupRecommendation>) -> Unit {
    override fun invoke(plans: List<SmartGroupRecommendation>) {
        viewModel.isSmartPartyMatching = false
        // A plan is kept only with a non-blank trimmed group name, a positive host agent id and at
        // least one agent.
        val validPlans = plans.filter {
            it.groupName.trim().isNotBlank() && it.hostAgentId > 0 && it.agents.isNotEmpty()
        }
        if (validPlans.isEmpty()) {
            viewModel.emitError(L10n.text(R.string.pages_discover_smart_party_empty_result))
            return
        }
        viewModel.smartPartyPlans = validPlans
        val firstPlan = validPlans.first()
        // planIndex 0 matches validPlans.first(), whose group name, recommendation, host agent id
        // and agents are copied into the dialog state.
        viewModel.smartPartyDialogState =
            SmartPartyDialogState(
            isPresented = true,
            topic = normalizedTopic,
            planIndex = 0,
            groupName = firstPlan.groupName,
            recommendation = firstPlan.recommendation,
            hostAgentId = firstPlan.hostAgentId,
            agents = firstPlan.agents,
            )
    }
}
