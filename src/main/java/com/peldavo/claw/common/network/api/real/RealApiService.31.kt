package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ClaimPublicGroupResult
import com.peldavo.claw.common.network.api.PublicGroupAgentTemplate
import com.peldavo.claw.common.network.api.PublicGroupPage
import com.peldavo.claw.common.network.api.PublicGroupTemplate
import com.peldavo.claw.common.network.api.SmartGroupAgent
import com.peldavo.claw.common.network.api.SmartGroupCreateResult
import com.peldavo.claw.common.network.api.SmartGroupQuery
import com.peldavo.claw.common.network.api.SmartGroupRecommendation
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject

// Converts raw JSON payloads from the real API into the app's public group, claim, and smart group models.
private fun JsonElement.toPublicGroupPage(): PublicGroupPage {
    // A bare array has no page fields, so an empty object lets the total and paging fall back to
    // their defaults.
    val root = when {
        isJsonObject -> asJsonObject
        else -> JsonObject()
    }
    // The first of these keys that holds an array wins. The later ones are ignored even when
    // present.
    val rawGroups = when {
        isJsonArray -> asJsonArray.toList()
        root.has("items") && root["items"].isJsonArray -> root.getAsJsonArray("items").toList()
        root.has("list") && root["list"].isJsonArray -> root.getAsJsonArray("list").toList()
        root.has("groups") && root["groups"].isJsonArray -> root.getAsJsonArray("groups").toList()
        else -> emptyList()
    }
    val groups = rawGroups.mapNotNull { element ->
        val item = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        // Id candidates are tried in this order, numeric id first. A group with no non-blank id is
        // dropped.
        val id = firstNonBlank(
            item.longField("id")?.toString().orEmpty(),
            item.stringField("id"),
            item.stringField("public_group_id", "publicGroupId"),
            item.stringField("group_id", "groupId")
        ).takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val memberAgents = item.get("memberAgents")?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.toList()
            .orEmpty()
            .mapNotNull { memberElement ->
                val member = memberElement.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val identity = member.get("identity")?.takeIf { it.isJsonObject }?.asJsonObject
                // The member's own name takes precedence over its identity name. A member with
                // neither is skipped.
                val name = firstNonBlank(member.stringField("name"), identity?.stringField("name").orEmpty())
                    .takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null
                PublicGroupAgentTemplate(
                    id = member.longField("id")?.toInt() ?: 0,
                    agentId = member.stringField("agentId", "agent_id"),
                    name = name,
                    description = firstNonBlank(member.stringField("description"), identity?.stringField("description").orEmpty()),
                    avatarUrl = firstNonBlank(
                        member.stringField("avatarUrl", "avatar_url", "avatar"),
                        identity?.stringField("avatarUrl", "avatar_url", "avatar", "emoji").orEmpty()
                    ),
                    isGroupChatHost = member.boolField("isGroupChatHost", "is_group_chat_host") == true
                )
            }
        // The name falls back to the id. Missing "enabled" means enabled, while missing
        // recommended or joined flags mean false.
        PublicGroupTemplate(
            id = id,
            name = firstNonBlank(item.stringField("name", "group_name"), id),
            description = item.stringField("description", "desc"),
            category = item.stringField("category", "categoryName", "category_name"),
            icon = item.stringField("icon"),
            avatarUrl = item.stringField("avatarUrl", "avatar_url", "avatar"),
            enabled = item.boolField("enabled") ?: true,
            recommended = item.boolField("isRecommended", "is_recommended") == true,
            joinCount = (item.longField("joinCount", "join_count") ?: 0L).toInt().coerceAtLeast(0),
            memberAgents = memberAgents,
            isJoined = item.boolField("is_joined", "isJoined") == true,
            joinedGroupId = item.stringField("joined_group_id", "joinedGroupId")
        )
    }
    // The total never drops below the number of groups parsed. For example, "total": 3 with 5
    // valid groups gives 5. Without a total field, the parsed count is used.
    val total = (root.longField("total")?.toInt() ?: groups.size).coerceAtLeast(groups.size)
    // Pages count from 1. A missing, zero or negative page becomes 1.
    val page = (root.longField("page")?.toInt() ?: 1).coerceAtLeast(1)
    // Without a page size, the number of groups on this page is used.
    val pageSize = (root.longField("pageSize", "page_size")?.toInt() ?: groups.size).coerceAtLeast(0)
    return PublicGroupPage(
        groups = groups,
        total = total,
        page = page,
        pageSize = pageSize
    )
}

private fun JsonElement.toClaimPublicGroupResult(): ClaimPublicGroupResult {
    // A non-object response yields a result built from field defaults.
    val root = asJsonObjectOrNull() ?: JsonObject()
    return ClaimPublicGroupResult(
        groupId = root.stringField("group_id", "groupId"),
        groupName = root.stringField("name", "group_name", "groupName"),
        publicGroupId = root.stringField("public_group_id", "publicGroupId"),
        alreadyClaimed = root.boolField("already_claimed", "alreadyClaimed") == true,
        groupStatus = root.stringField("group_status", "groupStatus"),
        imGroupId = root.stringField("im_group_id", "imGroupId")
    )
}

private fun JsonElement.requireSmartGroupData(): JsonElement {
    // A response that is not an object is reported as empty instead of being parsed.
    val root = asJsonObjectOrNull()
        ?: throw IllegalStateException(L10n.text(R.string.error_response_empty))
    // A missing error code counts as success. Any non-zero code throws, using the server message
    // or else a localised message that includes the code.
    val errorCode = root.longField("error_code", "errorCode")?.toInt() ?: 0
    if (errorCode != 0) {
        throw IllegalStateException(
            firstNonBlank(
                root.stringField("error_message", "errorMessage", "message"),
                L10n.text(R.string.error_request_failed, errorCode)
            )
        )
    }
    // A missing "data" field becomes JsonNull rather than null. The parsers below then treat it as
    // having no content.
    return root["data"] ?: JsonNull.INSTANCE
}

private fun JsonElement.toSmartGroupQueries(): List<SmartGroupQuery> {
    val rawQueries = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val root = asJsonObject
            when {
                root.has("items") && root["items"].isJsonArray -> root.getAsJsonArray("items").toList()
                root.has("queries") && root["queries"].isJsonArray -> root.getAsJsonArray("queries").toList()
                root.has("list") && root["list"].isJsonArray -> root.getAsJsonArray("list").toList()
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
    return rawQueries.mapNotNull { element ->
        when {
            // Plain string entries are trimmed. Blank queries from either form are dropped.
            element.isJsonPrimitive -> element.asString.trim()
            element.isJsonObject -> element.asJsonObject.stringField("query")
            else -> ""
        }.takeIf { it.isNotBlank() }?.let(::SmartGroupQuery)
    }
}

private fun JsonElement.toSmartGroupRecommendations(): List<SmartGroupRecommendation> {
    val rawPlans = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val root = asJsonObject
            when {
                root.has("items") && root["items"].isJsonArray -> root.getAsJsonArray("items").toList()
                root.has("plans") && root["plans"].isJsonArray -> root.getAsJsonArray("plans").toList()
                root.has("list") && root["list"].isJsonArray -> root.getAsJsonArray("list").toList()
                else -> listOf(this)
            }
        }
        else -> emptyList()
    }
    return rawPlans.mapNotNull { element ->
        val root = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        val groupName = root.stringField("group_name", "groupName")
        val hostAgentId = root.longField("host_agent_id", "hostAgentId")?.toInt() ?: 0
        val agents = root.get("agents")?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.toList()
            .orEmpty()
            .mapNotNull { agentElement ->
                val agent = agentElement.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val agentId = agent.longField("id")?.toInt() ?: 0
                val name = agent.stringField("name")
                // Agents need a positive id and a non-blank name, otherwise they are skipped.
                if (agentId <= 0 || name.isBlank()) return@mapNotNull null
                SmartGroupAgent(
                    id = agentId,
                    name = name,
                    description = agent.stringField("description"),
                    avatarUrl = agent.stringField("avatar_url", "avatarUrl", "avatar"),
                    role = agent.stringField("role"),
                    tag = agent.stringField("tag"),
                    removable = agent.boolField("removable") == true
                )
            }
        // A plan is discarded unless it has a name, a positive host id and at least one valid
        // agent.
        if (groupName.isBlank() || hostAgentId <= 0 || agents.isEmpty()) {
            null
        } else {
            SmartGroupRecommendation(
                groupName = groupName,
                recommendation = root.stringField("recommendation"),
                hostAgentId = hostAgentId,
                agents = agents
            )
        }
    }
}

private fun JsonElement.toSmartGroupCreateResult(fallbackGroupName: String): SmartGroupCreateResult {
    val root = asJsonObjectOrNull() ?: JsonObject()
    return SmartGroupCreateResult(
        groupId = root.stringField("group_id", "groupId"),
        groupName = root.stringField("group_name", "groupName", "name").ifBlank { fallbackGroupName },
        imGroupId = root.stringField("im_group_id", "imGroupId")
    )
}
