package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.SystemNotificationItem
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType

class RealApiService : ApiService {
    private val localGroupMessages = linkedMapOf<String, List<Message>>()
    private val localConversationMessages = linkedMapOf<String, List<Message>>()
    private val localRetractedMessages = linkedSetOf<String>()
    private val localProfilePatchByUserId = linkedMapOf<String, LocalProfilePatch>()
    private val systemNotificationsByUser = linkedMapOf<String, List<SystemNotificationItem>>()

    private companion object {
        private val PHONE_REGEX = Regex("^1\\d{10}$")
    }

    override suspend fun cancelAccount(userId: String, confirmText: String) {
        ensureSuccess(getBackend().deactivateAccount(DeactivateAccountRequest(userId = userId.trim(), phone = "")))
        // Local state is cleared only if ensureSuccess returns normally.
        localProfilePatchByUserId.remove(userId)
        systemNotificationsByUser.remove(userId)
    }

    private fun normalizeDeactivatePhone(phone: String): String {
        return normalizePhoneForRequest(phone, allowEmpty = true)
    }

    private fun normalizePhoneForRequest(
        phone: String,
        allowEmpty: Boolean = false
    ): String {
        val trimmed = phone.trim()
        if (allowEmpty && trimmed.isBlank()) return ""
        if (PHONE_REGEX.matches(trimmed)) return trimmed
        val digits = trimmed.filter { it.isDigit() }
        val normalized = when {
            digits.length == 11 -> digits
            // A 13-digit number with a leading 86 country code is cut to its last 11 digits, so
            // "+86 138-0000-0000" becomes "13800000000".
            digits.length == 13 && digits.startsWith("86") -> digits.substring(2)
            else -> ""
        }
        if (allowEmpty && trimmed.isBlank()) return normalized
        // Anything else ends as an empty or non-matching string, and this throws
        // IllegalArgumentException with the localized invalid-phone message.
        require(PHONE_REGEX.matches(normalized)) { L10n.text(R.string.error_invalid_phone) }
        return normalized
    }

    override suspend fun getReplyThreadMessages(
        userId: String,
        conversationId: String,
        targetMessageId: String
    ): List<Message> {
        // Falls back to the V2 endpoint if the first call fails; if both fail, the result is empty
        // and the local path below runs.
        val serverMessages = runCatching {
            requireData(getBackend().getReplyThreadMessages(ReplyThreadRequest(userId, conversationId, targetMessageId)))
                .toReplyThreadMessages(conversationId)
        }.recoverCatching {
            requireData(getBackend().getReplyThreadMessagesV2(ReplyThreadRequest(userId, conversationId, targetMessageId)))
                .toReplyThreadMessages(conversationId)
        }.getOrDefault(emptyList())
            .filter { it.quotedMessageId == targetMessageId }
            .sortedBy { it.createTime }

        if (serverMessages.isNotEmpty()) return serverMessages

        // No server replies: fall back to IM history merged with locally kept messages.
        ensureImSessionReady()
        val localMessages = mergeMessages(
            mergeMessages(
                runCatching { IMClient.getHistoryMessages(conversationId, ConversationType.LOBSTER, limit = 200) }.getOrDefault(emptyList()),
                runCatching { IMClient.getHistoryMessages(conversationId, ConversationType.GROUP, limit = 200) }.getOrDefault(emptyList())
            ),
            (localConversationMessages[conversationId].orEmpty() + localGroupMessages[conversationId].orEmpty())
        )
        return localMessages
            .filter { it.quotedMessageId == targetMessageId }
            .map { msg -> if (localRetractedMessages.contains(msg.id)) msg.copy(content = "", isRecalled = true) else msg }
            .sortedBy { it.createTime }
    }
}
