/*
 * Gson model of one guide query, mapping snake_case JSON keys to camelCase fields.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * Both id lists default to null rather than empty.
 */
data class GuideQueryData(
    val id: String = "",
    val query: String = "",
    @SerializedName("agent_ids")
    val agentIds: List<String>? = null,
    @SerializedName("at_agent_ids")
    val atAgentIds: List<String>? = null,
    @SerializedName("default_group_name")
    val defaultGroupName: String = "",
    val avatar: String = ""
)
