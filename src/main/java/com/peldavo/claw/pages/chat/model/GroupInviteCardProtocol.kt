/*
 * Turns group invite card payloads into message text made of a fixed marker followed by JSON, and
 * reads them back. Building, encoding and parsing all pass through normalize, so every payload
 * they produce has trimmed fields, a filled inviteId and a positive version. The display-text
 * function parses first and then turns a recognized message into a localized summary.
 */
package com.peldavo.claw.pages.chat.model

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.groupinvite.GroupInvitePayload
import com.google.gson.Gson

const val GROUP_INVITE_CARD_PREFIX = "[[GROUP_INVITE_CARD_V1]]"
private val groupInviteCardGson = Gson()

// 把群邀请卡片负载编码为带协议前缀的消息内容
fun encodeGroupInviteCardPayload(payload: GroupInviteCardPayload): String {
    val normalizedPayload = normalize(payload)
    return GROUP_INVITE_CARD_PREFIX + groupInviteCardGson.toJson(normalizedPayload)
}

// 从消息内容尝试解析群邀请卡片负载，无法识别时返回 null
fun parseGroupInviteCardPayload(content: String): GroupInviteCardPayload? {
    // lastIndexOf uses the final marker, so any text before it is ignored and only what follows is
    // read as JSON.
    val markerIndex = content.lastIndexOf(GROUP_INVITE_CARD_PREFIX)
    if (markerIndex < 0) return null
    val jsonPart = content.substring(markerIndex + GROUP_INVITE_CARD_PREFIX.length).trim()
    if (jsonPart.isBlank()) return null
    // Malformed JSON makes Gson throw; runCatching turns that into null, so the function returns
    // null instead of failing.
    val parsed = runCatching {
        groupInviteCardGson.fromJson(jsonPart, GroupInviteCardPayload::class.java)
    }.getOrNull()
    // A payload is accepted only if groupId and inviterId are still non-blank after normalizing;
    // otherwise the result is null.
    return parsed
        ?.let(::normalize)
        ?.takeIf { it.groupId.isNotBlank() && it.inviterId.isNotBlank() }
}

// 把邀请解析结果与原始链接装配成群邀请卡片负载
fun buildGroupInviteCardPayload(
    invite: GroupInvitePayload,
    groupName: String,
    groupAvatar: String,
    originalUrl: String
): GroupInviteCardPayload {
    // inviterName and inviterAvatar stay at their empty defaults here.
    return normalize(
        GroupInviteCardPayload(
            groupId = invite.groupId,
            inviterId = invite.inviterId,
            inviteId = invite.inviteId,
            groupName = groupName,
            groupAvatar = groupAvatar,
            originalUrl = originalUrl
        )
    )
}

// 将群邀请卡片消息转换为可读摘要文本；非协议内容返回 null
fun extractGroupInviteCardDisplayText(content: String): String? {
    val payload = parseGroupInviteCardPayload(content) ?: return null
    // A blank group name is replaced by a localized placeholder before it goes into the summary
    // format.
    val groupName = payload.groupName.ifBlank { L10n.text(R.string.pages_group_invite_group_fallback) }
    return L10n.text(R.string.pages_chat_group_invite_card_summary_format, groupName)
}

/**
 * Trims every string, a null one (Gson leaves null where the JSON says null) becoming empty; a
 * blank inviteId takes the trimmed inviterId, and a version of zero or below becomes 1 (for
 * example, 0 gives 1).
 */
private fun normalize(payload: GroupInviteCardPayload): GroupInviteCardPayload {
    return payload.copy(
        groupId = payload.groupId.orEmpty().trim(),
        inviterId = payload.inviterId.orEmpty().trim(),
        inviteId = payload.inviteId.orEmpty().trim().ifBlank { payload.inviterId.orEmpty().trim() },
        groupName = payload.groupName.orEmpty().trim(),
        groupAvatar = payload.groupAvatar.orEmpty().trim(),
        inviterName = payload.inviterName.orEmpty().trim(),
        inviterAvatar = payload.inviterAvatar.orEmpty().trim(),
        originalUrl = payload.originalUrl.orEmpty().trim(),
        version = payload.version.takeIf { it > 0 } ?: 1
    )
}
