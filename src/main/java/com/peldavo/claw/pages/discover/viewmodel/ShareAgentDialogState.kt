/*
 * Holds the share-agent dialog's whole UI state as one immutable value; every field has a default,
 * so callers change it through copy().
 */
package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.pages.adoptclaw.model.ClawProfile

data class ShareAgentDialogState(
    val isPresented: Boolean = false,
    val step: ShareAgentStep = ShareAgentStep.SELECT,
    val isLoadingAgents: Boolean = false,
    val isLoadingDetail: Boolean = false,
    val submittingAgentId: String = "",
    val agents: List<ClawProfile> = emptyList(),
    val allAgents: List<ClawProfile> = emptyList(),
    val selectedAgentId: String = "",
    val description: String = "",
    val quickCommands: List<String> = emptyList(),
    val emptyStateKind: ShareAgentEmptyStateKind = ShareAgentEmptyStateKind.NO_OWNED_AGENTS,
    val closeOnDetailsBack: Boolean = false,
) {
    companion object {
        /**
         * Hidden is just the all-defaults instance, so data-class equality makes any state left at
         * defaults compare equal to it.
         */
        val Hidden = ShareAgentDialogState()
    }
}
