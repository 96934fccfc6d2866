/*
 * Wraps the profile, invite, claw, avatar, user ID, phone-binding and email-binding server
 * endpoints. Each method passes one ApiProvider.apiService request through BaseApi's call and
 * returns the result or nothing. ensureUploadedAvatar is the only method with its own logic: it
 * turns a preset avatar into an exported image, uploads local sources, and passes remote or blank
 * values back unchanged.
 */
package com.peldavo.claw.pages.profile.api

import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.image.PresetAvatarExporter
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.UserIdAvailabilityResult
import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.common.ui.DefaultAvatarCatalog
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.profile.model.InviteDetails
import com.peldavo.claw.pages.profile.model.UserProfile

class ProfileApi : BaseApi() {

    suspend fun getProfile(userId: String): UserProfile {
        return call { ApiProvider.apiService.getProfile(userId) }
    }

    /**
     * Paging starts at 1 by default, with 10 entries per page.
     */
    suspend fun getInviteDetails(page: Int = 1, pageSize: Int = 10): InviteDetails {
        return call { ApiProvider.apiService.getInviteDetails(page = page, pageSize = pageSize) }
    }

    suspend fun updateProfile(userId: String, nickname: String, avatar: String): UserProfile {
        return call { ApiProvider.apiService.updateProfile(userId, nickname, avatar) }
    }

    suspend fun getLobsters(userId: String): List<ClawProfile> {
        return call { ApiProvider.apiService.getLobsters(userId) }
    }

    /**
     * Calls the updateClaw endpoint, so an empty avatar is sent as-is rather than left out.
     */
    suspend fun updateMainClaw(clawId: String, nickname: String, avatar: String = ""): ClawProfile {
        return call { ApiProvider.apiService.updateClaw(clawId, nickname, avatar) }
    }

    /**
     * Returns the avatar string to store: the server URL after an upload, or the trimmed input
     * when no upload is needed. Blank input comes back as an empty string without a request.
     */
    suspend fun ensureUploadedAvatar(userId: String, avatar: String): String {
        val normalizedAvatar = avatar.trim()
        // A catalog match is replaced by the exporter's output. Any other value goes on as the
        // trimmed input.
        val maybeUploadSource = DefaultAvatarCatalog.resolveDrawable(normalizedAvatar)?.let { drawableResId ->
            PresetAvatarExporter.exportDrawableToAvatarFile(
                context = AppEnv.appContext(),
                drawableResId = drawableResId
            )
        } ?: normalizedAvatar
        // Only local sources are uploaded. An http URL returns here unchanged. If an exported
        // preset is not a local source by requiresAvatarUpload, the trimmed preset key is
        // returned, not the export.
        if (!maybeUploadSource.requiresAvatarUpload()) {
            return normalizedAvatar
        }
        return call { ApiProvider.apiService.uploadMedia(userId, maybeUploadSource, type = "avatar") }
            .url
            .trim()
            .ifBlank {
                // A blank URL in the upload response throws IllegalStateException with the
                // localized empty-response message.
                error(L10n.text(R.string.error_response_empty))
            }
    }

    suspend fun updateUserId(userId: String, newUserId: String) {
        call { ApiProvider.apiService.updateUserId(userId, newUserId) }
    }

    suspend fun checkUserIdAvailability(userId: String, newUserId: String): UserIdAvailabilityResult {
        return call { ApiProvider.apiService.checkUserIdAvailability(userId, newUserId) }
    }

    /**
     * A null result is passed through to the caller rather than turned into an error.
     */
    suspend fun searchUser(userId: String, query: String): UserSearchResult? {
        return call { ApiProvider.apiService.searchUser(userId, query) }
    }

    suspend fun sendBindPhoneCode(userId: String, phone: String) {
        call { ApiProvider.apiService.sendBindPhoneCode(userId, phone) }
    }

    /**
     * phone defaults to empty, so callers may omit it.
     */
    suspend fun sendRebindPhoneCode(userId: String, phone: String = "") {
        call { ApiProvider.apiService.sendRebindPhoneCode(userId, phone) }
    }

    suspend fun verifyRebindPhoneCode(userId: String, phone: String = "", code: String) {
        call { ApiProvider.apiService.verifyRebindPhoneCode(userId, phone, code) }
    }

    suspend fun bindPhone(userId: String, phone: String, code: String) {
        call { ApiProvider.apiService.bindPhone(userId, phone, code) }
    }

    /** 完成更换绑定手机号。 */
    suspend fun rebindPhone(userId: String, newPhone: String, newCode: String) {
        call { ApiProvider.apiService.rebindPhone(userId, newPhone, newCode) }
    }

    /** 验证新手机号是否可用。 */
    suspend fun validateRebindPhone(userId: String, newPhone: String): Boolean =
        call { ApiProvider.apiService.validateRebindPhone(userId, newPhone) }

    suspend fun sendBindEmailCode(userId: String, email: String) {
        call { ApiProvider.apiService.sendBindEmailCode(userId, email) }
    }

    suspend fun bindEmail(userId: String, email: String, code: String) {
        call { ApiProvider.apiService.bindEmail(userId, email, code) }
    }

    /**
     * Needs codes for both the old and the new address in one request.
     */
    suspend fun rebindEmail(
        userId: String,
        oldEmail: String,
        oldCode: String,
        newEmail: String,
        newCode: String
    ) {
        call { ApiProvider.apiService.rebindEmail(userId, oldEmail, oldCode, newEmail, newCode) }
    }
}

private fun String.requiresAvatarUpload(): Boolean = when {
    isBlank() -> false
    trim().startsWith("content://", ignoreCase = true) -> true
    trim().startsWith("file://", ignoreCase = true) -> true
    trim().startsWith("/") -> true
    else -> false
}
