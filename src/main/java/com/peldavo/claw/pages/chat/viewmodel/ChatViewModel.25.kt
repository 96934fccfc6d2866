package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.MergeForwardBundle
import com.peldavo.claw.pages.chat.model.MergeForwardImageMeta
import com.peldavo.claw.pages.chat.model.MergeForwardItem
import com.peldavo.claw.pages.chat.model.MergeForwardVoiceMeta
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.androidMessageTypeToMergeForwardType
import com.peldavo.claw.pages.chat.model.parseForwardRecordPayload
import com.peldavo.claw.pages.chat.model.parseMergeForwardBundle
import com.peldavo.claw.pages.conversationlist.model.Conversation
import java.time.Instant

class ChatViewModel : BaseViewModel() {
    private val api = ChatApi()

    private companion object

    private fun resolveNestedMergeForwardBundle(message: Message): MergeForwardBundle? {
        // Content that already parses as a merge-forward bundle is returned as is; the
        // forward-record payload is only a fallback.
        parseMergeForwardBundle(message.content)?.let { return it }

        val payload = parseForwardRecordPayload(message.content) ?: return null
        val nestedItems = payload.items.mapIndexedNotNull { index, item ->
            val senderName = item.senderName.trim().ifBlank {
                L10n.text(R.string.pages_chat_sender_other)
            }
            val summary = item.summary.trim()
            // Items with a blank summary are dropped, but index still counts them, so ids can
            // skip: keeping items 0 and 2 gives ids ending in _0 and _2.
            if (summary.isBlank()) return@mapIndexedNotNull null
            // The type name is trimmed and matched case-insensitively; an unknown or blank name
            // falls back to TEXT.
            val nestedType = MessageType.entries.firstOrNull { type ->
                type.name.equals(item.messageType.trim(), ignoreCase = true)
            } ?: MessageType.TEXT
            MergeForwardItem(
                cloudMessageId = "nested_${message.id}_$index",
                senderName = senderName,
                messageType = androidMessageTypeToMergeForwardType(nestedType),
                summary = summary,
                mediaUrl = when (nestedType) {
                    MessageType.IMAGE -> item.imagePreviewUrl.trim()
                    MessageType.FILE -> item.fileUrl.trim()
                    MessageType.VOICE -> item.voiceUrl.trim()
                    else -> ""
                },
                fileName = item.fileName.trim(),
                fileSize = item.fileSize.coerceAtLeast(0L),
                imageMeta = if (nestedType == MessageType.IMAGE) {
                    MergeForwardImageMeta(
                        width = item.imageWidth.coerceAtLeast(0),
                        height = item.imageHeight.coerceAtLeast(0),
                    )
                } else {
                    null
                },
                voiceMeta = if (nestedType == MessageType.VOICE) {
                    // Integer division truncates, so 2_500 ms becomes 2 s; a negative duration
                    // becomes 0.
                    MergeForwardVoiceMeta(durationSec = item.voiceDurationMs.div(1_000L).coerceAtLeast(0L))
                } else {
                    null
                },
                createdAt = toMergeForwardTimestamp(item.timestamp),
            )
        }
        // If every item had a blank summary, null is returned rather than an empty bundle.
        if (nestedItems.isEmpty()) return null
        return MergeForwardBundle(
            title = payload.title.trim(),
            messageCount = nestedItems.size,
            items = nestedItems,
        )
    }

    /**
     * 把本地消息内容转为合并转发 item 的 content。
     */
    private fun buildMergeForwardItemContent(message: Message, summary: String): String {
        return when (message.type) {
            MessageType.TEXT -> message.content.trim().ifBlank { summary }
            MessageType.SYSTEM -> summary
            MessageType.FILE -> resolveMergeForwardFileName(message).ifBlank { summary }
            else -> message.content.trim().ifBlank { summary }
        }
    }

    /**
     * 为合并转发 item 解析媒体/文件地址。
     */
    private fun resolveMergeForwardItemUrl(message: Message, imagePreviewUrl: String): String {
        return when (message.type) {
            MessageType.IMAGE -> imagePreviewUrl
            MessageType.VIDEO -> message.playableUri.orEmpty()
            MessageType.FILE -> message.fileMeta?.fileUrl.orEmpty()
            // The remote voice URL is preferred; the local URI is used only when it is blank.
            MessageType.VOICE -> message.voiceMeta?.url.orEmpty().ifBlank { message.voiceMeta?.localUri.orEmpty() }
            else -> ""
        }
    }

    /**
     * 从不同类型消息中解析文件名（仅文件消息需要）。
     */
    private fun resolveMergeForwardFileName(message: Message): String {
        if (message.type != MessageType.FILE) return ""
        return message.fileMeta?.fileName?.trim().orEmpty().ifBlank { message.content.trim() }
    }

    /**
     * 统一提取归档 item 的文件大小（图片/视频/文件）。
     */
    private fun resolveMergeForwardFileSize(message: Message): Long {
        // Non-file types read the size from media; a missing or negative size becomes 0.
        return if (message.type == MessageType.FILE) {
            (message.fileMeta?.fileSize ?: 0L).coerceAtLeast(0L)
        } else {
            (message.media?.sizeBytes ?: 0L).coerceAtLeast(0L)
        }
    }

    /**
     * 将毫秒时间戳转成 ISO-8601 字符串；非正数时取当前时间，转换失败时返回毫秒数字串。
     */
    private fun toMergeForwardTimestamp(timestamp: Long): String {
        // A zero or negative timestamp is replaced by the current time, so it never shows as the
        // epoch start.
        val millis = if (timestamp > 0) timestamp else System.currentTimeMillis()
        // Instant.ofEpochMilli throws when millis is outside Instant's range; the raw number
        // string is used then.
        return runCatching {
            Instant.ofEpochMilli(millis).toString()
        }.getOrElse { millis.toString() }
    }

    /**
     * 逐条转发的“单条消息回发”：
     * - 可解析出文件信息的 FILE 消息按文件消息发送；
     * - 其余消息按文本内容转发。
     */
    private suspend fun forwardSequentialMessage(
        message: Message,
        targetConversation: Conversation,
        userId: String,
    ) {
        // A FILE message with a usable URL is sent as a file, and the return stops it from also
        // being sent as text.
        resolveSequentialForwardFileMeta(message)?.let { fileMeta ->
            api.sendFileMessage(
                conversationId = targetConversation.id,
                userId = userId,
                fileMeta = fileMeta,
                conversationType = targetConversation.conversationType,
            )
            return
        }
        val content = buildSequentialForwardContent(message)
        api.forwardMessage(
            conversationId = targetConversation.id,
            userId = userId,
            content = content,
            conversationType = targetConversation.conversationType,
        )
    }

    /**
     * 将文件消息转成文件发送所需的 FileMeta；非文件、已撤回或无文件地址时返回 null。
     */
    private fun resolveSequentialForwardFileMeta(message: Message): FileMeta? {
        // Retracted file messages are not resent as files; they fall through to the summary text.
        if (message.type != MessageType.FILE || message.isRetracted) return null
        val meta = message.fileMeta ?: return null
        val fileUrl = meta.fileUrl.trim()
        if (fileUrl.isBlank()) return null
        // The file name falls back in order: the meta name, the content without its prefix, then
        // the last URL path segment before any query ("a/b/report.pdf?sig=1" gives "report.pdf"),
        // then the default label.
        val fileName = meta.fileName.trim().ifBlank {
            cleanForwardFileName(message.content)
        }.ifBlank {
            fileUrl.substringBefore('?').substringAfterLast('/').trim()
        }.ifBlank {
            L10n.text(R.string.pages_chat_summary_file)
        }
        return meta.copy(
            fileName = fileName,
            fileSize = meta.fileSize.coerceAtLeast(0L),
            fileUrl = fileUrl,
        )
    }

    /**
     * 去掉文件名前误拼的“文件”前缀及其后的冒号。
     */
    private fun cleanForwardFileName(raw: String): String {
        val prefix = L10n.text(R.string.pages_chat_summary_file).trim()
        // The prefix is removed only at the start, and both ASCII ':' and full-width '：' colons
        // after it are stripped.
        return raw.trim().removePrefix(prefix).trimStart(':', '：').trim()
    }

    /**
     * 逐条转发内容规则：
     * - TEXT 且未撤回：保留原文（为空时用摘要）
     * - 其它情况：转发摘要
     */
    private fun buildSequentialForwardContent(message: Message): String {
        // Retracted or non-text messages always forward the summary, never their raw content.
        if (message.type != MessageType.TEXT || message.isRetracted) {
            return buildForwardSummary(message)
        }
        return message.content.trim().ifBlank { buildForwardSummary(message) }
    }

    /**
     * 解析转发时的发送者名字：本人用当前展示名，有 senderUserId 时按通讯录解析，否则用 fallback。
     */
    private fun buildForwardSenderName(message: Message, fallback: String): String {
        return when {
            // The USER check comes first, so the user's own messages use the current display name
            // even when senderUserId is set.
            message.sender == MessageSenderType.USER -> resolveCurrentUserForwardDisplayName()
            message.senderUserId.isNotBlank() -> resolveForwardSenderDisplayName(message.senderUserId)
            else -> fallback
        }
    }

    /**
     * 当前用户的展示名：依次取 currentUserDisplayName、clawName、userId，都为空时用默认文案。
     */
    private fun resolveCurrentUserForwardDisplayName(): String {
        return currentUserDisplayName.ifBlank {
            AuthState.clawName().trim().ifBlank {
                AuthState.userId().trim().ifBlank { L10n.text(R.string.pages_chat_sender_user) }
            }
        }
    }

    /**
     * 按 userId 依次查群成员、好友通讯录（优先好友备注）；都查不到时按 userId 解析展示名。
     */
    private fun resolveForwardSenderDisplayName(userId: String): String {
        val normalizedTarget = DisplayNameResolver.normalizeUserId(userId)
        // If normalizing leaves nothing, the raw id is returned unchanged.
        if (normalizedTarget.isBlank()) return userId
        // Group members are checked before friends, comparing normalized ids without regard to
        // case.
        groupMembers
            .firstOrNull { DisplayNameResolver.normalizeUserId(it.userId).equals(normalizedTarget, ignoreCase = true) }
            ?.let { member ->
                return DisplayNameResolver.resolveDisplayName(member.nickname, member.userCode, member.userId)
            }
        friendDirectory.firstOrNull {
            DisplayNameResolver.normalizeUserId(it.userId).equals(normalizedTarget, ignoreCase = true)
        }?.let { friend ->
            val remark = friend.remark.trim()
            // A non-blank friend remark takes precedence over nickname and user code.
            return if (remark.isBlank()) {
                DisplayNameResolver.resolveDisplayName(friend.nickname, friend.userCode, friend.userId)
            } else {
                remark
            }
        }
        return DisplayNameResolver.resolveDisplayName("", "", userId)
    }

    /**
     * 刷新当前登录用户的好友通讯录，并据此刷新当前会话的好友验证状态。
     * - 仅在有登录态时执行。
     */
    private fun refreshFriendDirectory() {
        // Without a session nothing is fetched and the current friendDirectory is kept.
        if (!AuthState.hasSession()) return
        launch(
            false,
            block = {
                api.getFriends(ownerUserId = AuthState.userId())
            },
            onSuccess = { friends ->
                friendDirectory = friends
                refreshFriendVerificationState(state.conversationId, friends)
            },
        )
    }

    /**
     * 向会话对端（排除本人账号）发送好友验证请求。
     */
    fun sendFriendVerificationRequest() {
        // The sending flag rejects repeat calls while a request batch is in flight.
        if (!AuthState.hasSession() || !requiresFriendVerification || sendingFriendVerification) return
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return
        val peerIds = resolveFriendVerificationPeerIds()
            .filter { it.isNotBlank() && !isSamePeerAccount(userId, it) }
        if (peerIds.isEmpty()) return
        // The flag is set before launch so a second call made before the coroutine starts is
        // rejected.
        sendingFriendVerification = true
        launch(
            false,
            block = {
                peerIds.forEach { peerId ->
                    api.sendFriendRequest(
                        userId = userId,
                        remark = "",
                        peerUserId = peerId,
                    )
                }
            },
            onSuccess = {
                sendingFriendVerification = false
                friendVerificationSent = true
                // 通过提示通道展示发送成功
                emitError(L10n.text(R.string.pages_chat_friend_verify_sent))
            },
            onError = {
                sendingFriendVerification = false
            },
        )
    }

}
