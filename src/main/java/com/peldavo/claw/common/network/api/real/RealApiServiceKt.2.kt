package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.PublicAgentIdentity
import com.peldavo.claw.common.network.api.PublicAgentPage
import com.peldavo.claw.common.network.api.PublicAgentTemplate
import com.peldavo.claw.pages.teams.model.Team
import com.google.gson.JsonElement
import com.google.gson.JsonObject

// Top-level converters that turn raw JSON into public agent templates, agent pages,
// categories, quick commands and teams.
internal fun JsonElement.toPublicAgents(): List<PublicAgentTemplate> {
    // The list is either the root array or the first array found under one of the known keys.
    val items = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val obj = asJsonObject
            when {
                obj.get("agents")?.isJsonArray == true -> obj.getAsJsonArray("agents").toList()
                obj.get("list")?.isJsonArray == true -> obj.getAsJsonArray("list").toList()
                obj.get("items")?.isJsonArray == true -> obj.getAsJsonArray("items").toList()
                obj.get("data")?.isJsonArray == true -> obj.getAsJsonArray("data").toList()
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
    return items.mapNotNull { it.toPublicAgent() }
}

internal fun JsonElement.toPublicAgentPage(
    fallbackPage: Int,
    fallbackPageSize: Int
): PublicAgentPage {
    // A bare root array has no object, so total, page and pageSize all fall back. Total then
    // counts only the agents that parsed, not the raw entries.
    val obj = takeIf { it.isJsonObject }?.asJsonObject
    val items = toPublicAgents()
    return PublicAgentPage(
        items = items,
        total = obj?.intField("total") ?: items.size,
        page = obj?.intField("page") ?: fallbackPage,
        pageSize = obj?.intField("pageSize", "page_size") ?: fallbackPageSize
    )
}

internal fun JsonElement.toPublicAgentCategories(): List<String> {
    val items = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val obj = asJsonObject
            when {
                obj.get("categories")?.isJsonArray == true -> obj.getAsJsonArray("categories").toList()
                obj.get("items")?.isJsonArray == true -> obj.getAsJsonArray("items").toList()
                obj.get("list")?.isJsonArray == true -> obj.getAsJsonArray("list").toList()
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
    // Names are trimmed and blanks dropped. Duplicates are removed, keeping the first one in
    // source order.
    return items.mapNotNull { item ->
        when {
            item.isJsonPrimitive && item.asJsonPrimitive.isString -> item.asString.trim()
            item.isJsonObject -> item.asJsonObject.stringField("name", "category", "label", "title")
                ?.trim()
            else -> null
        }
    }.filter { it.isNotBlank() }.distinct()
}

private fun JsonElement.toPublicAgent(): PublicAgentTemplate? {
    if (!isJsonObject) return null
    val obj = asJsonObject
    val identityObj = obj.get("identity")?.takeIf { it.isJsonObject }?.asJsonObject
    // A missing, zero or negative id drops the whole entry.
    val id = obj.longField("id", "agent_id", "agentId", "public_agent_id", "publicAgentId")?.toInt()
        ?.takeIf { it > 0 } ?: return null
    val identityName = identityObj?.stringField("name").orEmpty()
    // The identity name wins over top-level names. With no name anywhere, id 42 gives "Agent_42".
    val name = firstNonBlank(
        identityName,
        obj.stringField("name", "nickname"),
        "Agent_$id"
    )
    val identAvatar = identityObj?.stringField(
        "avatarUrl",
        "avatar_url",
        "avatar",
        "iconUrl",
        "icon_url",
        "icon"
    ).orEmpty()
    val identEmoji = identityObj?.stringField("emoji").orEmpty()
    val newIdentityAvatar = firstNonBlank(identAvatar, identEmoji)
    val profileAvatar = obj.get("profile")
        ?.takeIf { it.isJsonObject }
        ?.asJsonObject
        ?.stringField("avatarUrl", "avatar_url", "avatar")
        .orEmpty()
    // Top-level image fields beat the identity image, which beats the profile image. The emoji is
    // never used for avatarUrl.
    val newTopAvatar = firstNonBlank(
        obj.stringField("avatarUrl", "avatar_url"),
        obj.stringField("avatar"),
        obj.stringField("iconUrl", "icon_url", "icon"),
        identAvatar,
        profileAvatar
    )
    // The emoji is reached only when no image exists at any level.
    val avatar = firstNonBlank(newTopAvatar, newIdentityAvatar)
    // A missing "enabled" counts as online, and a missing claim count becomes 0.
    return PublicAgentTemplate(
        id = id,
        name = name,
        description = obj.stringField("description", "desc"),
        is_online = obj.boolField("enabled") ?: true,
        agent_id = obj.stringField("agent_id", "agentId", "code"),
        model = obj.stringField("model", "base_model", "model_name"),
        category = obj.stringField("category"),
        identity = PublicAgentIdentity(
            emoji = identityObj?.stringField("emoji").orEmpty(),
            name = identityName.ifBlank { name },
            theme = identityObj?.stringField("theme").orEmpty(),
            avatar = newIdentityAvatar
        ),
        avatarUrl = newTopAvatar,
        avatar = avatar,
        owner_user_id = obj.stringField("owner_user_id", "ownerUserId", "user_id", "userId"),
        user_created = obj.boolField("user_created", "userCreated") ?: false,
        claim_count = obj.longField("claim_count", "claimCount", "claimed_count", "claimedCount")
            ?.toInt() ?: 0,
        by_user_id = obj.stringField("by_user_id", "byUserId", "creator_user_id", "creatorUserId"),
        by_nickname = obj.stringField(
            "by_nickname",
            "byNickname",
            "creator_nickname",
            "creatorNickname"
        ),
        quickCommands = obj.toQuickCommands()
    )
}


/**
 * Keys are tried in order. Text that is not an integer (such as "12a" or "3.5") or a non-primitive
 * value gives null and moves on to the next key, so a bad value never throws.
 */
private fun JsonObject.intField(vararg names: String): Int? = names.firstNotNullOfOrNull { key ->
    get(key)?.runCatching {
        when {
            isJsonPrimitive && asJsonPrimitive.isNumber -> asInt
            isJsonPrimitive && asJsonPrimitive.isString -> asString.trim().toInt()
            else -> null
        }
    }?.getOrNull()
}


private fun JsonObject.toQuickCommands(): List<String> {
    // Only the first of these keys that is present is read. If it holds something other than an
    // array, the later keys are not tried and the result is empty.
    val raw = get("quickCommands") ?: get("quick_commands") ?: get("prompts")
    val items = when {
        raw == null -> emptyList()
        raw.isJsonArray -> raw.asJsonArray.toList()
        else -> emptyList()
    }
    return items.mapNotNull { item ->
        when {
            // Same cleanup as categories: trim, drop blanks, keep the first of any duplicates.
            item.isJsonPrimitive && item.asJsonPrimitive.isString -> item.asString.trim()
            item.isJsonObject -> item.asJsonObject.stringField("content", "text", "prompt", "name", "title")
                ?.trim()
            else -> null
        }
    }.filter { it.isNotBlank() }.distinct()
}

internal fun JsonElement.toTeams(): List<Team> {
    val items = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val obj = asJsonObject
            when {
                obj.get("teams")?.isJsonArray == true -> obj.getAsJsonArray("teams").toList()
                obj.get("list")?.isJsonArray == true -> obj.getAsJsonArray("list").toList()
                obj.get("items")?.isJsonArray == true -> obj.getAsJsonArray("items").toList()
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
    return items.mapNotNull { it.toTeam() }
}

private fun JsonElement.toTeam(): Team? {
    if (!isJsonObject) return null
    return asJsonObject.toTeam()
}

private fun JsonObject.toTeam(): Team? {
    // Entries without a non-blank id are skipped, and the team name falls back to the id.
    val id = firstNonBlank(stringField("id", "team_id", "teamId"))
    if (id.isBlank()) return null
    // publicTermId takes the first non-blank value, checking term keys before team, template and
    // bare term-id keys.
    return Team(
        id = id,
        name = firstNonBlank(stringField("name", "team_name"), id),
        members = get("members")?.toTeamMembers().orEmpty(),
        createdAt = stringField("created_at", "createdAt"),
        updatedAt = stringField("updated_at", "updatedAt"),
        linkedGroupId = firstNonBlank(stringField("linked_group_id", "linkedGroupId", "group_id", "groupId")),
        description = stringField("description", "desc"),
        status = stringField("status"),
        publicTermId = firstNonBlank(
            stringField("public_term_id", "publicTermId", "public_term"),
            stringField("public_team_id", "publicTeamId"),
            stringField("public_team_template_id", "publicTeamTemplateId"),
            stringField("team_template_id", "teamTemplateId"),
            stringField("template_id", "templateId"),
            stringField("term_id", "termId")
        )
    )
}
