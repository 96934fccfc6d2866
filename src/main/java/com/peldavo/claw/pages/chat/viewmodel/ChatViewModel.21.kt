package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import kotlin.math.abs

class ChatViewModel : BaseViewModel() {

    private fun enrichMessageWithSenderSnapshot(
        message: Message,
        previous: Message?,
        memberPool: List<GroupMember>
    ): Message {
        val member = findGroupMemberSnapshot(memberPool, message.senderUserId)
        // Name and avatar fall back from the group member, to the message's own value, to the
        // previous message's value; each is trimmed.
        val resolvedSenderName = DisplayNameResolver.sanitizeNickname(member?.nickname.orEmpty()).ifBlank {
            message.senderDisplayName.trim()
        }.ifBlank {
            previous?.senderDisplayName?.trim().orEmpty()
        }
        val resolvedSenderAvatar = member?.avatar?.trim().orEmpty().ifBlank {
            message.senderAvatar.trim()
        }.ifBlank {
            previous?.senderAvatar?.trim().orEmpty()
        }
        val resolvedQuotedMessage = message.quotedMessage?.let { quoted ->
            val previousQuoted = previous?.quotedMessage?.takeIf {
                // The previous quote is reused only when it is the same message or from the same
                // logical sender.
                it.id == quoted.id || DisplayNameResolver.sameLogicalUserId(it.senderUserId, quoted.senderUserId)
            }
            val quotedMember = findGroupMemberSnapshot(memberPool, quoted.senderUserId)
            val quotedSenderName = DisplayNameResolver.sanitizeNickname(quotedMember?.nickname.orEmpty()).ifBlank {
                quoted.senderDisplayName.trim()
            }.ifBlank {
                previousQuoted?.senderDisplayName?.trim().orEmpty()
            }
            val quotedSenderAvatar = quotedMember?.avatar?.trim().orEmpty().ifBlank {
                quoted.senderAvatar.trim()
            }.ifBlank {
                previousQuoted?.senderAvatar?.trim().orEmpty()
            }
            // The same instance is returned when nothing changed. The check is against untrimmed
            // originals, so padding alone forces a copy.
            if (quotedSenderName == quoted.senderDisplayName && quotedSenderAvatar == quoted.senderAvatar) {
                quoted
            } else {
                quoted.copy(
                    senderDisplayName = quotedSenderName,
                    senderAvatar = quotedSenderAvatar
                )
            }
        }
        if (resolvedSenderName == message.senderDisplayName &&
            resolvedSenderAvatar == message.senderAvatar &&
            resolvedQuotedMessage == message.quotedMessage
        ) {
            return message
        }
        return message.copy(
            senderDisplayName = resolvedSenderName,
            senderAvatar = resolvedSenderAvatar,
            quotedMessage = resolvedQuotedMessage ?: message.quotedMessage
        )
    }

    private fun findGroupMemberSnapshot(
        members: List<GroupMember>,
        senderUserId: String
    ): GroupMember? {
        val normalizedSenderId = senderUserId.trim()
        // A blank sender id or an empty pool yields no member.
        if (normalizedSenderId.isBlank() || members.isEmpty()) {
            return null
        }
        return members.firstOrNull {
            DisplayNameResolver.sameLogicalUserId(it.userId, normalizedSenderId)
        }
    }

    private fun mergeByMessageIdentity(messages: List<Message>): List<Message> {
        if (messages.isEmpty()) {
            return emptyList()
        }
        val skipIndices = mutableSetOf<Int>()
        val reconciledMessages = ArrayList<Message>(messages.size)
        messages.forEachIndexed { index, current ->
            var resolved = current
            if (isRemotePreferredMessage(resolved)) {
                val localEchoIndex = messages.indices.firstOrNull { candidateIndex ->
                    candidateIndex != index &&
                        candidateIndex !in skipIndices &&
                        isLikelyLocalEcho(resolved, messages[candidateIndex])
                }
                if (localEchoIndex != null) {
                    // Marking the index stops one local copy from pairing with two server copies.
                    // reconciledMessages holds one entry per input index, so the filter below
                    // drops this copy even if it was already appended.
                    skipIndices += localEchoIndex
                    val localCandidate = messages[localEchoIndex]
                    resolved = if (
                        localCandidate.status == MessageStatus.SENDING ||
                        localCandidate.status == MessageStatus.FAILED
                    ) {
                        // A pending or failed local copy gives way to the server copy, but its
                        // timestamp is kept so the message stays where it was first shown.
                        resolved.copy(timestamp = localCandidate.timestamp)
                    } else {
                        choosePreferredDuplicateMessage(localCandidate, resolved)
                    }
                }
            }
            reconciledMessages += resolved
        }
        // Messages with a blank id are keyed by conversation, timestamp, sender and content. A
        // repeated key is merged in place, and the stable sort keeps first-seen order for equal
        // timestamps.
        return reconciledMessages.filterIndexed { index, _ -> index !in skipIndices }
            .fold(linkedMapOf<String, Message>()) { acc, message ->
                val key = message.id.ifBlank {
                    "${message.conversationId}:${message.timestamp}:${message.senderUserId}:${message.content}"
                }
                acc[key] = acc[key]?.let { existing ->
                    choosePreferredDuplicateMessage(existing, message)
                } ?: message
                acc
            }
            .values
            .sortedBy { it.timestamp }
    }

    private fun isRemotePreferredMessage(message: Message): Boolean {
        // Server copies have a non-blank, non-synthetic id and are neither sending nor failed.
        return message.id.isNotBlank() &&
            !message.id.startsWith("local_", ignoreCase = true) &&
            !isSyntheticLocalMessageId(message.id) &&
            message.status != MessageStatus.SENDING &&
            message.status != MessageStatus.FAILED
    }

    private fun isLikelyLocalEcho(
        remote: Message,
        local: Message
    ): Boolean {
        if (remote.id == local.id) {
            return false
        }
        // Exactly one of the pair must carry a synthetic id; two local or two server copies are
        // never treated as an echo.
        if (isSyntheticLocalMessageId(remote.id) == isSyntheticLocalMessageId(local.id)) {
            return false
        }
        // Only user-sent messages can be echoes.
        if (remote.sender != MessageSenderType.USER || local.sender != MessageSenderType.USER) {
            return false
        }
        if (!isSameConversationForMessageIdentity(remote, local)) {
            return false
        }
        if (remote.type != local.type) {
            return false
        }
        if (!isSameSenderForMessageIdentity(remote, local)) {
            return false
        }
        val remoteSemanticKey = messageSemanticKey(remote)
        val localSemanticKey = messageSemanticKey(local)
        // Blank keys never match, so empty messages are not merged.
        if (remoteSemanticKey.isBlank() || localSemanticKey.isBlank() || remoteSemanticKey != localSemanticKey) {
            return false
        }
        // Copies more than two minutes (120_000 ms) apart are kept as separate messages.
        if (abs(remote.timestamp - local.timestamp) > 120_000L) {
            return false
        }
        val candidateLocal: Message = if (isSyntheticLocalMessageId(remote.id)) remote else local
        val candidateRemote: Message = if (isSyntheticLocalMessageId(remote.id)) local else remote
        // && binds tighter than ||, so a settled local copy always matches; a pending or failed
        // one matches only if the remote copy is at most 5 s older. Example: local at 10_000,
        // remote at 6_000 gives 11_000 >= 10_000, a match; remote at 4_000 gives 9_000, no match.
        return candidateLocal.status != MessageStatus.SENDING &&
            candidateLocal.status != MessageStatus.FAILED ||
            candidateRemote.timestamp + 5_000L >= candidateLocal.timestamp
    }

    // Ids prefixed with "local_" or shaped like a UUID count as synthetic.
    private fun isSyntheticLocalMessageId(messageId: String): Boolean {
        val normalized = messageId.trim()
        if (normalized.startsWith("local_", ignoreCase = true)) {
            return true
        }
        // A UUID shape is 36 characters with dashes at 8, 13, 18 and 23 and only hex digits
        // otherwise, in either case.
        if (normalized.length != 36) return false
        val uuidPattern = "0123456789abcdef-"
        if (normalized[8] != '-' || normalized[13] != '-' || normalized[18] != '-' || normalized[23] != '-') {
            return false
        }
        return normalized.all { it.lowercaseChar() in uuidPattern }
    }

    private fun isSameConversationForMessageIdentity(first: Message, second: Message): Boolean {
        val firstConversationId = first.conversationId.trim()
        val secondConversationId = second.conversationId.trim()
        if (firstConversationId.equals(secondConversationId, ignoreCase = true)) {
            return true
        }
        // Falls back to comparing normalised group identifiers, ignoring case.
        return normalizedGroupIdentifier(firstConversationId)
            .equals(normalizedGroupIdentifier(secondConversationId), ignoreCase = true)
    }

    private fun isSameSenderForMessageIdentity(first: Message, second: Message): Boolean {
        val firstSenderId = first.senderUserId.trim()
        val secondSenderId = second.senderUserId.trim()
        // A blank sender id on either side counts as the same sender.
        if (firstSenderId.isBlank() || secondSenderId.isBlank()) {
            return true
        }
        return DisplayNameResolver.sameLogicalUserId(firstSenderId, secondSenderId)
    }

    private fun messageSemanticKey(message: Message): String {
        return when (message.type) {
            MessageType.TEXT,
            MessageType.SYSTEM -> message.content.replace("\r\n", "\n").replace('\r', '\n').trim()

            MessageType.IMAGE,
            MessageType.VIDEO -> firstNonBlankForMessageIdentity(
                message.media?.url.orEmpty(),
                message.media?.localUri.orEmpty(),
                message.content
            ).trim()

            MessageType.FILE -> firstNonBlankForMessageIdentity(
                message.fileMeta?.fileUrl.orEmpty(),
                "${message.fileMeta?.fileName.orEmpty()}:${message.fileMeta?.fileSize ?: 0L}",
                message.content
            ).trim()

            MessageType.VOICE -> firstNonBlankForMessageIdentity(
                message.voiceMeta?.url.orEmpty(),
                "${message.voiceMeta?.durationMs ?: 0L}",
                message.content
            ).trim()
        }
    }

    private fun firstNonBlankForMessageIdentity(vararg values: String): String {
        // Blankness is tested after trimming, but the value is returned untrimmed; callers trim
        // it.
        return values.firstOrNull { it.trim().isNotBlank() }.orEmpty()
    }

    private fun choosePreferredDuplicateMessage(
        existing: Message,
        incoming: Message
    ): Message {
        // Precedence is SENT status, then a server-style id with a settled status, then the later
        // timestamp; equal timestamps favour incoming.
        var preferred = when {
            existing.status == MessageStatus.SENT && incoming.status != MessageStatus.SENT -> existing
            incoming.status == MessageStatus.SENT && existing.status != MessageStatus.SENT -> incoming
            isRemotePreferredMessage(incoming) && !isRemotePreferredMessage(existing) -> incoming
            isRemotePreferredMessage(existing) && !isRemotePreferredMessage(incoming) -> existing
            else -> if (incoming.timestamp < existing.timestamp) existing else incoming
        }

        // Keep the earlier of both timestamps when it is positive.
        val earliestTimestamp = minOf(existing.timestamp, incoming.timestamp)
        // A zero or negative earliest timestamp is ignored, so an unset time never overrides a
        // real one.
        if (earliestTimestamp > 0L && preferred.timestamp != earliestTimestamp) {
            preferred = preferred.copy(timestamp = earliestTimestamp)
        }

        return preferred
    }

    private fun hiddenMessageIdsForCurrentConversation(): Set<String> {
        // Without a session or a conversation id, nothing is hidden.
        if (!AuthState.hasSession()) {
            return emptySet()
        }
        val conversationId = getState().conversationId.trim()
        if (conversationId.isBlank()) {
            return emptySet()
        }
        return PreferenceManager.getHiddenLocalMessageIds(
            AuthState.userId(),
            conversationId
        )
    }

    internal fun isMessageHiddenInCurrentConversation(messageId: String): Boolean {
        val normalizedMessageId = messageId.trim()
        if (normalizedMessageId.isBlank()) {
            return false
        }
        return normalizedMessageId in hiddenMessageIdsForCurrentConversation()
    }

    internal fun filterHiddenMessages(messages: List<Message>): List<Message> {
        if (messages.isEmpty()) {
            return emptyList()
        }
        val hiddenMessageIds = hiddenMessageIdsForCurrentConversation()
        return if (hiddenMessageIds.isEmpty()) {
            messages
        } else {
            // Ids are matched exactly, without trimming.
            messages.filterNot { it.id in hiddenMessageIds }
        }
    }
}
