/*
 * Gson request body pairing a user, query text and group name with a host agent id and the agent
 * list.
 */
package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.SmartGroupAgent
import com.google.gson.annotations.SerializedName

/**
 * The user_id, group_name and host_agent_id keys are snake_case; query and agents keep their
 * property names.
 */
internal data class SmartGroupCreateRequest(
    @SerializedName("user_id")
    val userId: String,
    val query: String,
    @SerializedName("group_name")
    val groupName: String,
    @SerializedName("host_agent_id")
    val hostAgentId: Int,
    val agents: List<SmartGroupAgent>,
)
