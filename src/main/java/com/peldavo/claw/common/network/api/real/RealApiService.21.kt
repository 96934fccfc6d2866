package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.UserIdAvailabilityResult
import com.peldavo.claw.pages.conversationlist.model.ConversationType

class RealApiService : ApiService {

    companion object {
        /**
         * Requires a leading letter followed by 5 to 19 letters, digits or underscores, so 6 to 20
         * characters in all; "a12345" passes, "1abcde" and "abc" fail.
         */
        private val USER_CODE_REGEX = Regex("^[A-Za-z][A-Za-z0-9_]{5,19}$")
        private val SMS_CODE_REGEX = Regex("^\\d{6}$")
    }

    /**
     * A null field means that value has not been changed locally.
     */
    private data class LocalProfilePatch(
        val userId: String? = null,
        val phone: String? = null,
        val email: String? = null,
        val remainingModifyCount: Int? = null
    )

    private val localProfilePatchByUserId = mutableMapOf<String, LocalProfilePatch>()
    private val groupAnnouncementOverrides = mutableMapOf<String, String>()

    override suspend fun updateGroupAnnouncement(
        userId: String,
        groupId: String,
        announcement: String
    ) {
        val normalizedGroupId = stripGroupConversationPrefix(groupId).trim()
        /**
         * Trimmed and capped at 500 characters; the capped text is what gets sent, cached and
         * posted to the group.
         */
        val normalizedAnnouncement = announcement.trim().take(500)
        ensureImSessionReady()
        val sent = com.peldavo.claw.common.network.im.IMClient.updateGroupAnnouncement(
            groupId = normalizedGroupId,
            announcement = normalizedAnnouncement
        )
        /**
         * When the IM call reports false, nothing is cached and no group message is posted.
         */
        if (!sent) {
            throw IllegalStateException(L10n.text(R.string.common_error_unknown))
        }
        // Keep the latest announcement locally for this group.
        groupAnnouncementOverrides[normalizedGroupId] = normalizedAnnouncement
        /**
         * Runs only after the server update succeeded, so errors here are logged and not thrown.
         */
        runCatching {
            val announcementTitle = L10n.text(R.string.pages_chat_group_announcement)
            // A blank announcement still posts the title alone, so members see that it was
            // cleared.
            val text = if (normalizedAnnouncement.isNotBlank()) {
                "$announcementTitle\n$normalizedAnnouncement"
            } else {
                announcementTitle
            }
            com.peldavo.claw.common.network.im.IMClient.sendTextMessage(
                conversationId = normalizedGroupId,
                chatType = ConversationType.GROUP,
                content = text
            )
        }.onFailure { notifyError ->
            // Notification failure should not block success — the server has been updated.
            Logger.d("RealApiService", "updateGroupAnnouncement notify members failed: ${notifyError.message}")
        }
    }

    override suspend fun updateUserId(userId: String, newUserId: String) {
        val normalized = newUserId.trim()
        // Rejected locally, so a malformed code never reaches the backend.
        if (!USER_CODE_REGEX.matches(normalized)) {
            throw IllegalArgumentException(L10n.text(R.string.pages_edit_userid_invalid))
        }
        val response = getBackend().updateUserCode(
            UpdateUserCodeRequest(userId = userId, userCode = normalized)
        )
        val resp = requireData(response)
        val remaining = resp.remainingModifyCount
        // Merges into any existing patch so an earlier phone or email change for this user is
        // kept.
        val patch = localProfilePatchByUserId[userId] ?: LocalProfilePatch()
        // The patch stays keyed by the caller's current id, even though its userId field now holds
        // the new one; a negative remaining count is stored as 0.
        localProfilePatchByUserId[userId] = patch.copy(
            userId = normalized,
            remainingModifyCount = remaining.coerceAtLeast(0)
        )
    }

    override suspend fun checkUserIdAvailability(
        userId: String,
        newUserId: String
    ): UserIdAvailabilityResult {
        val normalized = newUserId.trim()
        if (!USER_CODE_REGEX.matches(normalized)) {
            throw IllegalArgumentException(L10n.text(R.string.pages_edit_userid_invalid))
        }
        val response = getBackend().checkUserCode(
            CheckUserCodeRequest(userId = userId, userCode = normalized)
        )
        val resp = requireData(response)
        return UserIdAvailabilityResult(
            available = resp.available,
            remainingModifyCount = resp.remainingModifyCount.coerceAtLeast(0)
        )
    }

    override suspend fun bindPhone(userId: String, phone: String, code: String) {
        val normalizedPhone = normalizePhoneForRequest(phone)
        val normalizedCode = code.trim()
        // The code must be exactly six digits after trimming, for example "012345".
        if (!SMS_CODE_REGEX.matches(normalizedCode)) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_sms_code))
        }
        val result = getBackend().bindPhone(
            BindPhoneRequest(
                userId = userId,
                phone = normalizedPhone,
                code = normalizedCode
            )
        )
        ensureSuccess(result)
        val patch = localProfilePatchByUserId[userId] ?: LocalProfilePatch()
        localProfilePatchByUserId[userId] = patch.copy(phone = normalizedPhone)
    }

    override suspend fun rebindPhone(userId: String, newPhone: String, newCode: String) {
        val normalizedPhone = normalizePhoneForRequest(newPhone)
        val normalizedCode = newCode.trim()
        if (!SMS_CODE_REGEX.matches(normalizedCode)) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_sms_code))
        }
        validateRebindPhone(userId = userId, newPhone = normalizedPhone)

        val result = getBackend().rebindPhone(
            RebindPhoneRequest(
                userId = userId,
                newPhone = normalizedPhone,
                newCode = normalizedCode
            )
        )
        ensureSuccess(result)
        val patch = localProfilePatchByUserId[userId] ?: LocalProfilePatch()
        localProfilePatchByUserId[userId] = patch.copy(phone = normalizedPhone)
    }

    override suspend fun validateRebindPhone(userId: String, newPhone: String): Boolean {
        val normalizedPhone = normalizePhoneForRequest(newPhone)
        val response = getBackend().validateRebindPhone(
            ValidateRebindPhoneRequest(
                userId = userId.trim(),
                newPhone = normalizedPhone
            )
        )
        return requireData(response).valid
    }

}
