package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.SystemNotificationItem
import com.peldavo.claw.common.network.api.UserFeedbackSubmitRequest
import com.peldavo.claw.common.network.api.UserFeedbackSubmitResult
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.login.model.User
import com.peldavo.claw.pages.tasks.model.TodoItem
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * All state lives in this process-wide object and is lost when the process ends.
 */
object MockApiService : ApiService {

    private val users = mutableMapOf<String, User>()
    private val claws = mutableMapOf<String, MutableList<ClawProfile>>()
    private val messages = mutableMapOf<String, MutableList<Message>>()
    private val friendsByUser = mutableMapOf<String, MutableList<Friend>>()
    private val todosByUser = mutableMapOf<String, MutableList<TodoItem>>()
    private val systemNotificationsByUser = mutableMapOf<String, MutableList<SystemNotificationItem>>()
    private val cancelPhoneVerifyCodeByUser = mutableMapOf<String, String>()
    /**
     * Matches exactly 11 digits, with no spaces or plus sign.
     */
    private val phoneRegex = Regex("^\\d{11}$")

    override suspend fun submitUserFeedback(request: UserFeedbackSubmitRequest): UserFeedbackSubmitResult {
        delay(320)
        ensureSeedData(request.userId)
        // Dashes are stripped before taking 10 characters, giving ids like "feedback_" plus 10 hex
        // digits.
        val submissionId = "feedback_" + UUID.randomUUID().toString().replace("-", "").take(10)
        return UserFeedbackSubmitResult(
            submissionId = submissionId,
            message = "感谢你的反馈，我们会尽快处理"
        )
    }

    override suspend fun getSystemNotifications(userId: String): List<SystemNotificationItem> {
        delay(120)
        ensureSeedData(userId)
        return systemNotificationsByUser[userId]
            ?.sortedByDescending { it.createdAt } ?: emptyList()
    }

    override suspend fun markSystemNotificationsRead(userId: String) {
        delay(80)
        ensureSeedData(userId)
        val current = systemNotificationsByUser[userId] ?: mutableListOf()
        // A user without a list gets an empty list stored. Items are replaced by read copies.
        systemNotificationsByUser[userId] = current.map { item ->
            item.copy(unread = false)
        }.toMutableList()
    }

    override suspend fun getSystemNotificationDetail(
        userId: String,
        notificationId: String
    ): SystemNotificationItem? {
        delay(80)
        ensureSeedData(userId)
        return (systemNotificationsByUser[userId] ?: emptyList()).firstOrNull { it.id == notificationId }
    }

    override suspend fun sendCancelAccountCode(userId: String, phone: String): Int {
        delay(140)
        ensureSeedData(userId)
        // Fall back to the bound phone when the given one is not a valid number
        val normalizedPhone = phone.trim().let { phoneRegex.matches(it).let { valid -> if (valid) it else users[userId]?.phone?.trim().orEmpty() } }
        if (!phoneRegex.matches(normalizedPhone)) {
            throw IllegalArgumentException(
                if (normalizedPhone.isBlank()) {
                    L10n.text(R.string.error_phone_not_bound)
                } else {
                    L10n.text(R.string.error_invalid_phone)
                }
            )
        }
        // Sending again overwrites the earlier code.
        cancelPhoneVerifyCodeByUser[userId] = "123456"
        return 60
    }

    override suspend fun verifyCancelAccountCode(userId: String, phone: String, code: String): Boolean {
        delay(120)
        ensureSeedData(userId)
        // Same fallback as sendCancelAccountCode. The code is stored per user, so the phone only
        // has to pass validation and is not compared with the one the code was sent to.
        val normalizedPhone = phone.trim().let { phoneRegex.matches(it).let { valid -> if (valid) it else users[userId]?.phone?.trim().orEmpty() } }
        if (!phoneRegex.matches(normalizedPhone)) {
            throw IllegalArgumentException(
                if (normalizedPhone.isBlank()) {
                    L10n.text(R.string.error_phone_not_bound)
                } else {
                    L10n.text(R.string.error_invalid_phone)
                }
            )
        }
        val expected = cancelPhoneVerifyCodeByUser[userId].orEmpty()
        // A blank expected value means no code was sent for this user, so the check fails instead
        // of matching an empty code. A stored code stays in place after a successful check.
        return expected.isNotBlank() && expected == code.trim()
    }

    override suspend fun cancelAccount(userId: String, confirmText: String) {
        delay(320)
        val normalizedConfirm = confirmText.trim()
        val acceptedConfirmTexts = setOf(
            "确认注销",
            L10n.text(R.string.pages_account_cancel_confirm_exact_text).trim()
        ).filter { it.isNotBlank() }
        if (acceptedConfirmTexts.none { it == normalizedConfirm }) {
            throw IllegalStateException(
                L10n.text(R.string.pages_account_cancel_confirm_mismatch)
            )
        }
        // Messages are keyed by conversation, not user, so they survive cancellation.
        users.remove(userId)
        claws.remove(userId)
        friendsByUser.remove(userId)
        todosByUser.remove(userId)
        systemNotificationsByUser.remove(userId)
        cancelPhoneVerifyCodeByUser.remove(userId)
    }

    override suspend fun getReplyThreadMessages(
        userId: String,
        conversationId: String,
        targetMessageId: String
    ): List<Message> {
        delay(180)
        return messages[conversationId]
            .orEmpty()
            .filter { it.quotedMessageId == targetMessageId }
            .sortedBy { it.timestamp }
    }

}
