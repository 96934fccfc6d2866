/*
 * Holds only the agent id, the sole value this request carries.
 */
package com.peldavo.claw.common.network.api

data class ToggleShareAgentRequest(val agentId: String)
