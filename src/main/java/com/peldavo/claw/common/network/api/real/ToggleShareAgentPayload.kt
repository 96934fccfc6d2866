/*
 * Carries the single agent id, sent under the "agent_id" key.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class ToggleShareAgentPayload(
    @SerializedName("agent_id") val agentId: String,
)
