/*
 * Describes one lobster record decoded by Gson, mapping snake_case keys to properties and
 * accepting several alternate key spellings for the avatar.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Only id and nickname lack defaults. ownerPublicAgentId stays a raw JsonElement, so an object,
 * number or string there all decode without a type error. The other optional fields are nullable
 * and default to null.
 */
data class LobsterData(
    val id: String,
    val nickname: String,
    @SerializedName(value = "avatar", alternate = ["avatar_url", "avatarUrl", "icon", "icon_url", "iconUrl"])
    val avatar: String = "",
    @SerializedName("lobster_status") val lobsterStatus: String = "",
    @SerializedName("lobster_type") val lobsterType: String = "",
    @SerializedName("bot_id") val botId: String = "",
    @SerializedName("pipeline_id") val pipelineId: String = "",
    @SerializedName("public_agent_id") val publicAgentId: Int? = null,
    @SerializedName("is_shareable") val isShareable: Boolean? = null,
    @SerializedName("is_shared") val isShared: Boolean? = null,
    @SerializedName("owner_public_agent_id") val ownerPublicAgentId: JsonElement? = null,
    val description: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
