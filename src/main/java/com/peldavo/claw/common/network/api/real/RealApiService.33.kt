package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.GuideQueryItem
import com.peldavo.claw.common.network.api.LobsterClawStatusItem
import com.peldavo.claw.common.network.api.ShareAgentDetail
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.conversationlist.model.GroupType
import com.peldavo.claw.pages.conversationlist.model.LobsterStatus
import com.peldavo.claw.pages.tasks.model.TodoAction
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType
import com.google.gson.JsonElement
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Locale
import kotlin.math.abs

// A server copy of the user's own message counts as the echo of a local one when sender,
// conversation, type and content match and the timestamps are at most two minutes apart.
private fun isLikelyLocalEcho(remote: Message, local: Message): Boolean {
    // The same id means the same record, not a local copy echoed back by the server.
    if (remote.id == local.id) return false
    if (remote.sender != MessageSenderType.USER || local.sender != MessageSenderType.USER) return false
    if (!remote.conversationId.trim().equals(local.conversationId.trim(), ignoreCase = true)) return false
    if (remote.type != local.type) return false
    val remoteUser = remote.senderUserId.trim()
    val localUser = local.senderUserId.trim()
    // Blank sender ids never match, so messages with no sender id are never treated as echoes of
    // each other.
    if (remoteUser.isBlank() || localUser.isBlank()) return false
    if (!remoteUser.equals(localUser, ignoreCase = true)) return false

    val remoteSemanticKey = messageSemanticKey(remote)
    val localSemanticKey = messageSemanticKey(local)
    // A blank key, such as whitespace-only text, never matches, so empty messages are never
    // merged.
    if (remoteSemanticKey.isBlank() || localSemanticKey.isBlank()) return false
    if (remoteSemanticKey != localSemanticKey) return false

    val timeGap = abs(remote.timestamp - local.timestamp)
    // 120_000 ms is two minutes: messages 90 s apart count as an echo, but 121 s apart do not.
    return timeGap <= 120_000L
}

private fun messageSemanticKey(message: Message): String {
    return when (message.type) {
        MessageType.TEXT,
        MessageType.SYSTEM -> normalizeMessageLineBreaks(message.content).trim()

        MessageType.IMAGE,
        MessageType.VIDEO -> {
            // Media is keyed by remote URL first, so a remote copy with a URL and a local copy
            // with only a local URI get different keys.
            firstNonBlank(
                message.media?.url.orEmpty(),
                message.media?.localUri.orEmpty(),
                message.content
            ).trim()
        }

        MessageType.FILE -> {
            val meta = message.fileMeta
            // The name:size candidate always contains a colon and so is never blank; a file with
            // no meta yields ":0".
            firstNonBlank(
                meta?.fileUrl.orEmpty(),
                "${meta?.fileName.orEmpty()}:${meta?.fileSize ?: 0L}",
                message.content
            ).trim()
        }

        MessageType.VOICE -> {
            val voice = message.voiceMeta
            // The duration string is never blank; a voice message with no meta yields "0".
            firstNonBlank(
                voice?.url.orEmpty(),
                (voice?.durationMs ?: 0L).toString(),
                message.content
            ).trim()
        }
    }
}

internal fun toProfile(lobster: LobsterData): ClawProfile {
    return ClawProfile(
        id = lobster.id,
        name = lobster.nickname,
        icon = lobster.avatar,
        createTime = parseEpochMillis(lobster.createdAt),
        lobsterStatus = LobsterStatus.normalize(lobster.lobsterStatus),
        botId = lobster.botId,
        pipelineId = lobster.pipelineId,
        lobsterType = lobster.lobsterType.trim(),
        publicAgentId = lobster.publicAgentId,
        isShareable = lobster.isShareable,
        isShared = lobster.isShared == true,
        ownerPublicAgentId = toSafeIdString(lobster.ownerPublicAgentId),
        description = lobster.description.orEmpty()
    )
}

internal fun toShareAgentDetail(detail: ShareAgentDetailData): ShareAgentDetail {
    return ShareAgentDetail(
        description = detail.description.orEmpty().trim(),
        quickCommands = normalizeQuickCommands(detail.quickCommands.orEmpty())
    )
}

/**
 * Numeric ids pass through toLong, so 12.7 becomes "12". Objects and arrays make asJsonPrimitive
 * throw, and the result is "".
 */
private fun toSafeIdString(element: JsonElement?): String {
    if (element == null || element.isJsonNull) return ""
    return runCatching {
        val primitive = element.asJsonPrimitive
        when {
            primitive.isString -> primitive.asString.trim()
            primitive.isNumber -> primitive.asNumber.toLong().toString()
            else -> ""
        }
    }.getOrDefault("")
}

/**
 * Keeps at most the first three non-blank entries: [" a ", "", "b", "c", "d"] gives [a, b, c].
 */
internal fun normalizeQuickCommands(commands: List<String>): List<String> {
    return commands
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .take(3)
}

internal fun toLobsterClawStatusItem(status: LobsterClawStatusData): LobsterClawStatusItem {
    return LobsterClawStatusItem(
        lobsterId = status.lobsterId.trim(),
        botId = status.botId.trim(),
        lobsterType = status.lobsterType.trim(),
        serverStatus = status.serverStatus.trim(),
        isClaw = status.isClaw,
        releaseName = status.releaseName.trim()
    )
}

internal fun toGuideQueryItem(data: GuideQueryData): GuideQueryItem {
    return GuideQueryItem(
        id = data.id,
        query = data.query,
        defaultGroupName = data.defaultGroupName,
        avatar = data.avatar,
        agentIds = data.agentIds.orEmpty(),
        atAgentIds = data.atAgentIds.orEmpty()
    )
}

internal fun toGroupInfo(data: GroupData): GroupInfo {
    // Members are mapped first so their count can replace a missing memberCount.
    val mappedMembers = data.members.orEmpty().map { toGroupMember(it) }
    return GroupInfo(
        id = data.id,
        name = data.name,
        avatar = data.avatar,
        ownerId = data.ownerId,
        memberCount = data.memberCount.takeIf { it > 0 } ?: mappedMembers.size,
        type = GroupType.from(data.type),
        isDeleted = "",
        features = null,
        imGroupId = data.imGroupId,
        description = data.description,
        updatedAt = data.updatedAt,
        members = mappedMembers
    )
}

internal fun toGroupMember(data: GroupMemberData): GroupMember {
    val nestedUser = data.user
    val sender = firstNonBlank(
        data.userCode.orEmpty(),
        nestedUser?.userCode.orEmpty(),
        data.userId
    )
    return GroupMember(
        recordId = data.id,
        userId = data.userId,
        sender = sender,
        groupId = data.groupId,
        nickname = firstNonBlank(
            DisplayNameResolver.sanitizeNickname(data.nickname),
            DisplayNameResolver.sanitizeNickname(nestedUser?.nickname.orEmpty()),
            sender,
            data.userId
        ),
        avatar = data.avatar.trim().ifBlank { nestedUser?.avatar.orEmpty() },
        role = data.role,
        type = nestedUser?.type.orEmpty(),
        joinedAt = data.joinedAt
    )
}

internal fun toTodoItem(data: TodoData): TodoItem {
    val id = firstNonBlank(
        data.relatedUser?.userCode.orEmpty(),
        data.relatedUser?.id.orEmpty()
    )
    return TodoItem(
        id = data.id,
        title = data.title,
        description = data.content,
        type = TodoType.from(data.type),
        status = TodoStatus.from(data.status),
        userId = data.userId,
        relatedId = data.relatedId,
        relatedUserId = data.relatedUser?.id.orEmpty(),
        nickname = id,
        remark = data.relatedUser?.nickname.orEmpty(),
        avatar = data.relatedUser?.avatar.orEmpty(),
        createdAt = data.createdAt,
        expiresAt = data.expiresAt,
        priority = data.priority,
        actions = data.actions.orEmpty().map { action ->
            TodoAction(
                action = action.action,
                label = action.label,
                style = action.style
            )
        }
    )
}

internal fun parseEpochMillis(raw: String?): Long {
    if (raw.isNullOrBlank()) return 0L
    val text = raw.trim()
    // The return inside runCatching leaves parseEpochMillis directly; a parse failure falls
    // through to the patterns.
    runCatching {
        return Instant.parse(text).toEpochMilli()
    }
    // These patterns are tried in order. Any without an offset are read in the device's default
    // time zone.
    val patterns = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    )
    for (pattern in patterns) {
        val parsed = runCatching {
            // A new formatter is made on each pass, so no SimpleDateFormat state is shared between
            // calls.
            SimpleDateFormat(pattern, Locale.getDefault()).parse(text)?.time
        }.getOrNull()
        if (parsed != null) return parsed
    }
    // Blank or unparseable input gives 0 rather than an error.
    return 0L
}

internal fun normalizeConversationIdForDelete(raw: String): String {
    val value = raw.trim()
    if (value.isBlank()) return ""
    return when {
        // "C2C" is stripped and then the inner prefix: "C2Cuser_42" gives "42". "GROUPabc" gives
        // "abc", with no further stripping.
        value.startsWith("C2C", ignoreCase = true) -> stripTencentConversationId(value.substring(3))
        value.startsWith("GROUP", ignoreCase = true) -> value.substring(5).trim()
        else -> stripTencentConversationId(value)
    }
}

internal fun stripTencentConversationId(raw: String): String {
    var value = raw.trim()
    // Only one prefix is removed: "c2c_user_7" gives "user_7".
    when {
        value.startsWith("c2c_", ignoreCase = true) -> value = value.substring(4).trim()
        value.startsWith("user_", ignoreCase = true) -> value = value.substring(5).trim()
        value.startsWith("lobster_", ignoreCase = true) -> value = value.substring(8).trim()
    }
    return value
}

private fun messageTypeFromApi(rawType: String): MessageType {
    // Matching ignores case, and any unknown or empty type becomes TEXT.
    return when (rawType.trim().lowercase()) {
        "image", "timimageelem" -> MessageType.IMAGE
        "video", "timvideofileelem" -> MessageType.VIDEO
        "file", "timfileelem" -> MessageType.FILE
        "voice", "sound", "timsoundelem" -> MessageType.VOICE
        "system" -> MessageType.SYSTEM
        else -> MessageType.TEXT
    }
}
