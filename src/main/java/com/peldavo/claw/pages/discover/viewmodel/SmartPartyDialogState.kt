/*
 * Holds the smart-party dialog state as one immutable value, hidden by default.
 */
package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.common.network.api.SmartGroupAgent

data class SmartPartyDialogState(
    val isPresented: Boolean = false,
    val topic: String = "",
    val planIndex: Int = 0,
    val groupName: String = "",
    val recommendation: String = "",
    val hostAgentId: Int = 0,
    val agents: List<SmartGroupAgent> = emptyList(),
) {
    companion object {
        /**
         * Equals any instance left at all defaults, since data classes compare fields.
         */
        val Hidden = SmartPartyDialogState()
    }
}
