package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.GroupInviteInfo
import com.peldavo.claw.common.network.api.PublicTeamTemplate
import com.peldavo.claw.common.network.api.PublicTeamTemplateMember
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupType
import com.google.gson.JsonElement
import java.time.Instant

// Converts JSON payloads for groups, group invites and public team templates into model
// objects, reading each field from several possible key names.
internal fun JsonElement.toFaceToFaceGroupInfo(fallbackName: String): GroupInfo? {
    if (!isJsonObject) return null
    val root = asJsonObject
    // A nested "group" object is preferred when present; otherwise the root itself is the payload.
    // Root keys are still passed after payload keys as a fallback.
    val payload = root["group"]?.takeIf { it.isJsonObject }?.asJsonObject ?: root
    val id = firstNonBlank(payload.stringField("id", "group_id", "groupId"), root.stringField("group_id", "groupId"))
    // Without an id there is nothing to address, so the whole result is dropped rather than built
    // half-empty.
    if (id.isBlank()) return null
    val avatar = firstNonBlank(
        payload.stringField("avatar", "group_avatar", "avatar_url", "group_avatar_url"),
        root.stringField("avatar", "group_avatar", "avatar_url", "group_avatar_url")
    )
    // The type is always PRIVATE, and createdAt is the time of parsing, not a value from the
    // payload. Missing or negative member counts become 0.
    return GroupInfo(
        id = id,
        name = firstNonBlank(payload.stringField("name", "group_name", "groupName"), root.stringField("name", "group_name"), fallbackName),
        avatar = avatar,
        ownerId = firstNonBlank(payload.stringField("owner_id", "ownerId"), root.stringField("owner_id", "ownerId")),
        memberCount = (payload.longField("member_count", "memberCount") ?: root.longField("member_count", "memberCount") ?: 0L).toInt().coerceAtLeast(0),
        type = GroupType.PRIVATE,
        "",
        null,
        imGroupId = firstNonBlank(payload.stringField("im_group_id", "imGroupId"), root.stringField("im_group_id", "imGroupId"), id),
        "",
        createdAt = Instant.now().toString(),
        emptyList()
    )
}

internal fun JsonElement.toGroupInviteInfo(): GroupInviteInfo {
    // Non-object input still yields an invite with empty name and avatar, never null.
    if (!isJsonObject) return GroupInviteInfo(groupName = "", groupAvatar = "")
    val root = asJsonObject
    // Nested groups are tried in this order, and the first that is an object wins: group_info,
    // groupInfo, group, then the root.
    val payload = root["group_info"]?.takeIf { it.isJsonObject }?.asJsonObject
        ?: root["groupInfo"]?.takeIf { it.isJsonObject }?.asJsonObject
        ?: root["group"]?.takeIf { it.isJsonObject }?.asJsonObject
        ?: root
    // The inviter object may be absent. Then only the root-level inviter_name / inviterName and
    // avatar keys can supply values.
    val inviter = root["user_info"]?.takeIf { it.isJsonObject }?.asJsonObject
        ?: root["userInfo"]?.takeIf { it.isJsonObject }?.asJsonObject
        ?: root["inviter"]?.takeIf { it.isJsonObject }?.asJsonObject
    return GroupInviteInfo(
        groupName = firstNonBlank(payload.stringField("nickname", "name", "group_name", "groupName"), root.stringField("nickname", "name", "group_name", "groupName")),
        groupAvatar = firstNonBlank(
            payload.stringField("avatar", "group_avatar", "avatar_url", "avatarUrl", "group_avatar_url", "groupAvatarUrl"),
            root.stringField("avatar", "group_avatar", "avatar_url", "avatarUrl", "group_avatar_url", "groupAvatarUrl")
        ),
        inviterName = firstNonBlank(inviter?.stringField("nickname", "name", "inviter_name", "inviterName").orEmpty(), root.stringField("inviter_name", "inviterName")),
        inviterAvatar = firstNonBlank(
            inviter?.stringField("avatar", "avatar_url", "avatarUrl", "inviter_avatar", "inviterAvatar").orEmpty(),
            root.stringField("inviter_avatar", "inviterAvatar")
        )
    )
}

internal fun JsonElement.extractTeamId(): String {
    // A bare primitive is taken as the team id itself, trimmed.
    if (isJsonPrimitive) return asString.trim()
    if (!isJsonObject) return ""
    val root = asJsonObject
    val nested = root.get("team")?.takeIf { it.isJsonObject }?.asJsonObject
    // Root-level keys come before the nested "team" object.
    return firstNonBlank(
        root.stringField("team_id", "teamId", "id"),
        nested?.stringField("id", "team_id").orEmpty()
    )
}

internal fun JsonElement.toPublicTeams(): List<PublicTeamTemplate> {
    // Accepts a bare array or an object wrapping one under teams, list or items, checked in that
    // order. Anything else gives an empty list.
    val arr = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val root = asJsonObject
            when {
                root["teams"]?.isJsonArray == true -> root.getAsJsonArray("teams").toList()
                root["list"]?.isJsonArray == true -> root.getAsJsonArray("list").toList()
                root["items"]?.isJsonArray == true -> root.getAsJsonArray("items").toList()
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
    // Non-object elements and entries without an id are skipped. A missing "enabled" counts as
    // true.
    return arr.mapNotNull { el ->
        val o = if (el.isJsonObject) el.asJsonObject else null
        val id = firstNonBlank(o?.stringField("id", "team_id", "teamId").orEmpty())
        if (id.isBlank()) return@mapNotNull null
        PublicTeamTemplate(
            id = id,
            name = firstNonBlank(o?.stringField("name", "team_name").orEmpty(), id),
            desc = o?.stringField("description", "desc").orEmpty(),
            enabled = o?.boolField("enabled") != false,
            iconUrl = firstNonBlank(
                o?.stringField("avatar", "avatar_url", "avatarUrl", "icon", "icon_url", "iconUrl").orEmpty(),
                o?.get("identity")?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.stringField("avatar", "avatar_url", "avatarUrl", "icon", "icon_url", "iconUrl")
                    .orEmpty()
            ),
            members = (o?.get("member_agents")?.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: emptyList())
                .mapNotNull { row ->
                    val member = if (row.isJsonObject) row.asJsonObject else null
                    val identity = member?.get("identity")?.takeIf { it.isJsonObject }?.asJsonObject
                    // The name falls back to agentId, so a member is dropped only when both are
                    // blank. The avatar falls back to the identity emoji.
                    val agentId = firstNonBlank(member?.stringField("id", "agent_id", "agentId").orEmpty(), identity?.stringField("id", "agent_id").orEmpty())
                    val name = firstNonBlank(
                        member?.stringField("name").orEmpty(),
                        identity?.stringField("name").orEmpty(),
                        agentId
                    )
                    if (name.isBlank()) {
                        null
                    } else {
                        PublicTeamTemplateMember(
                            agentId = agentId.ifBlank { name },
                            name = name,
                            avatar = firstNonBlank(
                                member?.stringField("avatar", "avatar_url", "avatarUrl", "icon", "icon_url", "iconUrl").orEmpty(),
                                identity?.stringField("avatar", "avatar_url", "avatarUrl", "icon", "icon_url", "iconUrl").orEmpty(),
                                identity?.stringField("emoji").orEmpty()
                            )
                        )
                    }
                }
        )
    }
}
