package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.SystemNotificationItem
import com.peldavo.claw.common.network.api.UserFeedbackSubmitRequest
import com.peldavo.claw.common.network.api.UserFeedbackSubmitResult
import com.google.gson.JsonObject
import java.util.UUID

class RealApiService : ApiService {
    /**
     * Keyed by trimmed user id and filled only by getSystemNotifications.
     */
    private val systemNotificationsByUser = mutableMapOf<String, MutableList<SystemNotificationItem>>()

    override suspend fun submitUserFeedback(request: UserFeedbackSubmitRequest): UserFeedbackSubmitResult {
        val userId = request.userId.trim()
        val feedbackType = request.feedbackType.trim()
        val description = request.description.trim()
        if (userId.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.error_response_empty))
        }
        if (feedbackType.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.pages_feedback_type_required))
        }
        if (description.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.pages_feedback_description_required))
        }

        val uploadedImageUrls = resolveUserFeedbackImageUrls(
            userId = userId,
            imageUris = request.imageUris
        )
        val response = runCatching {
            val payloadCandidates = buildUserFeedbackSubmitPayloadCandidates(
                request = request,
                pictureUrls = uploadedImageUrls
            )
            postJsonWithEndpointFallback(
                endpoints = USER_FEEDBACK_SUBMIT_ENDPOINTS,
                payloadCandidates = payloadCandidates,
                endpointAlias = "user-feedback-submit"
            )
        }.getOrElse { error ->
            if (isJsonEndOfInputError(error)) {
                Logger.d("RealApiService", "[user-feedback-submit] ignore empty json response: ${error.message.orEmpty()}")
                JsonObject()
            } else {
                throw error
            }
        }
        val root = asJsonObjectOrNull(response) ?: JsonObject()
        val feedbackId = firstNonBlank(
            stringField(root, "feedback_id", "feedbackId", "id", "record_id", "recordId"),
            "feedback_${UUID.randomUUID().toString().replace("-", "").take(10)}"
        )
        val successMessage = firstNonBlank(
            stringField(root, "success_message", "successMessage", "message", "msg"),
            L10n.text(R.string.pages_feedback_submit_success)
        )
        return UserFeedbackSubmitResult(
            feedbackId = feedbackId,
            successMessage = successMessage
        )
    }

    override suspend fun getSystemNotifications(userId: String): List<SystemNotificationItem> {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) {
            return emptyList()
        }
        val response = postJsonWithEndpointFallback(
            endpoints = COMPLAINT_NOTIFICATION_LIST_ENDPOINTS,
            payloadCandidates = buildNotificationListPayloadCandidates(normalizedUserId),
            endpointAlias = "complaint-notification-list"
        )
        val sorted = response.toSystemNotificationItems().sortedByDescending { it.createdAt }
        // The cached list is replaced, not merged, newest first. Detail lookup and mark-read
        // depend on this cache.
        systemNotificationsByUser[normalizedUserId] = sorted.toMutableList()
        return sorted
    }

    override suspend fun markSystemNotificationsRead(userId: String) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) {
            return
        }
        // Server failures are only logged, so the local read state still changes.
        runCatching {
            postJsonWithEndpointFallback(
                endpoints = COMPLAINT_NOTIFICATION_READ_ENDPOINTS,
                payloadCandidates = buildNotificationReadPayloadCandidates(normalizedUserId),
                endpointAlias = "complaint-notification-read"
            )
        }.onFailure {
            Logger.d("RealApiService", "markSystemNotificationsRead fallback to local cache: ${it.message}")
        }

        // Mark every cached notification of this user as read, even if the server call failed.
        val current = systemNotificationsByUser[normalizedUserId].orEmpty()
        // Only users already in the cache are updated. No entry is created for a user whose list
        // was never fetched.
        if (current.isNotEmpty()) {
            systemNotificationsByUser[normalizedUserId] = current.map { item -> item.copy(unread = false) }.toMutableList()
        }
    }

    override suspend fun getSystemNotificationDetail(
        userId: String,
        notificationId: String
    ): SystemNotificationItem? {
        val normalizedUserId = userId.trim()
        val normalizedNotificationId = notificationId.trim()
        if (normalizedNotificationId.isBlank()) {
            return null
        }
        // The cache is checked first. On a miss, the list is fetched again, which also refreshes
        // the cache. A failed fetch gives null instead of throwing.
        systemNotificationsByUser[normalizedUserId].orEmpty().firstOrNull { it.id == normalizedNotificationId }?.let { return it }
        return runCatching {
            getSystemNotifications(normalizedUserId).firstOrNull { it.id == normalizedNotificationId }
        }.getOrNull()
    }

    override suspend fun sendCancelAccountCode(userId: String, phone: String): Int {
        val normalizedPhone = normalizeDeactivatePhone(phone)
        val api = getBackend()
        val envelope = api.sendDeactivateSmsCode(
            request = DeactivateSmsSendRequest(phone = normalizedPhone)
        )
        // The wait time is read before the error check so the 10114 path still gets it. Missing
        // data or keys give 60, and a value of 0 or below becomes 1.
        val waitSeconds = envelope.data
            ?.let { element -> asJsonObjectOrNull(element) }
            ?.let { root -> longField(root, "wait_seconds", "expires_in_seconds") }
            ?.toInt()
            ?.coerceAtLeast(1)
            ?: 60
        // Besides 0, error code 10114 also returns the wait time instead of throwing; any other
        // nonzero code throws, using the server message or a generic one carrying the code.
        if (envelope.errorCode != 0 && envelope.errorCode != 10114) {
            val message = envelope.errorMessage.ifBlank {
                L10n.text(
                    R.string.error_request_failed,
                    envelope.errorCode
                )
            }
            throw IllegalStateException(message)
        }
        return waitSeconds
    }

    override suspend fun verifyCancelAccountCode(userId: String, phone: String, code: String): Boolean {
        val normalizedPhone = normalizeDeactivatePhone(phone)
        val normalizedCode = code.trim()
        // The code must be exactly six digits after trimming, with no spaces or signs.
        if (!normalizedCode.matches(Regex("^\\d{6}$"))) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_sms_code))
        }
        val api = getBackend()
        val envelope = api.verifyDeactivateSmsCode(
            request = DeactivateSmsVerifyRequest(
                userId = userId.trim(),
                phone = normalizedPhone,
                code = normalizedCode
            )
        )
        ensureSuccess(envelope)
        return true
    }

    companion object {
        private val USER_FEEDBACK_SUBMIT_ENDPOINTS = listOf(
            "/v1/account/feedback-submit",
            "/v1/account/user-feedback-submit"
        )

        private val COMPLAINT_NOTIFICATION_LIST_ENDPOINTS = listOf(
            "/v1/notification-system-notifications-list",
            "/v1/account/complaint-notification-list"
        )

        private val COMPLAINT_NOTIFICATION_READ_ENDPOINTS = listOf(
            "/v1/notification-system-read",
            "/v1/account/complaint-notification-read"
        )
    }
}
