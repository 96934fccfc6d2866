/*
 * Share agent update body. Only publishStatus is renamed, to snake case publish_status; the other
 * annotations repeat their property names.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class UpdateShareAgentPayload(
    @SerializedName("agentId") val agentId: String,
    val name: String,
    val description: String,
    @SerializedName("avatarUrl") val avatarUrl: String,
    @SerializedName("quickCommands") val quickCommands: List<String>,
    @SerializedName("publish_status") val publishStatus: String,
)
