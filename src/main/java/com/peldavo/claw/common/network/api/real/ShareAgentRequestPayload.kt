/*
 * Gson-serialized request body holding an agent's id, name, description, avatar URL and quick
 * command strings; every JSON key equals its property name.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

internal data class ShareAgentRequestPayload(
    @SerializedName("agentId")
    val agentId: String,
    val name: String,
    val description: String,
    @SerializedName("avatarUrl")
    val avatarUrl: String,
    @SerializedName("quickCommands")
    val quickCommands: List<String>,
)
