/*
 * Wraps PreferenceManager for the signed-in session: tokens, user id and signature, claw profile,
 * privacy consent, per-user onboarding flags and pending invites. Per-user getters and setters
 * first read the stored userId. Without one they skip the write or return empty, false or 0, so
 * saveSession must run before those values are stored. Clearing goes through clearTokens or
 * clearAll, and clearAll also wipes the API cache.
 */
package com.peldavo.claw.features.auth

import com.peldavo.claw.common.analytics.AcAnalyticsRuntime
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.app.PrivacyAwareThirdPartyComponents
import com.peldavo.claw.common.device.AliyunRiskDeviceTokenProvider
import com.peldavo.claw.common.notification.badge.AppIconBadgeManager
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.common.storage.PreferenceManager

object AuthState {
    /**
     * Does nothing; every accessor reaches PreferenceManager directly on each call.
     */
    fun initStorage() {}

    fun saveSession(token: String, userId: String, userSig: String = "", refreshToken: String = "") {
        PreferenceManager.saveAccessToken(token)
        // A blank refresh token leaves any previously stored one in place instead of overwriting
        // it.
        if (refreshToken.isNotBlank()) {
            PreferenceManager.saveRefreshToken(refreshToken)
        }
        PreferenceManager.saveUserId(userId)
        // The signature is written even when empty, replacing any earlier value.
        PreferenceManager.saveUserSig(userSig)
        // Runs last, after the new user id has been written.
        AcAnalyticsRuntime.syncUserId()
    }

    fun updateAccessToken(token: String) {
        PreferenceManager.saveAccessToken(token)
    }

    fun updateTokenPair(accessToken: String, refreshToken: String) {
        PreferenceManager.saveAccessToken(accessToken)
        PreferenceManager.saveRefreshToken(refreshToken)
    }

    fun saveClawProfile(clawId: String, clawName: String) {
        PreferenceManager.saveClawProfile(clawId, clawName)
    }

    fun clearClawProfile() {
        // Empty strings make hasClawProfile return false afterwards.
        PreferenceManager.saveClawProfile("", "")
    }

    fun token(): String = PreferenceManager.getToken()

    fun accessToken(): String = PreferenceManager.getAccessToken()

    fun refreshToken(): String = PreferenceManager.getRefreshToken()

    fun userId(): String = PreferenceManager.getUserId()

    fun userSig(): String = PreferenceManager.getUserSig()

    fun clawId(): String = PreferenceManager.getClawId()

    fun clawName(): String = PreferenceManager.getClawName()

    /**
     * Both the user id and the access token must be non-blank; the refresh token is not checked.
     */
    fun hasSession(): Boolean = userId().isNotBlank() && accessToken().isNotBlank()

    fun hasClawProfile(): Boolean = clawId().isNotBlank()

    fun acceptPrivacyAgreement() {
        PreferenceManager.savePrivacyAgreementAccepted(true)
    }

    fun declinePrivacyAgreement() {
        // Revoking consent also turns off the device risk token and the third-party badge.
        PreferenceManager.savePrivacyAgreementAccepted(false)
        AliyunRiskDeviceTokenProvider.onConsentRevoked()
        AppIconBadgeManager.disableThirdPartyBadge()
        // A failure while disabling components is swallowed, so declining still completes.
        runCatching {
            PrivacyAwareThirdPartyComponents.setEnabled(AppEnv.appContext(), false)
        }
    }

    /**
     * Reads the same stored flag as hasAcceptedPrivacyAgreement.
     */
    fun hasExplicitlyAcceptedPrivacyAgreement(): Boolean =
        PreferenceManager.isPrivacyAgreementAccepted()

    fun hasAcceptedPrivacyAgreement(): Boolean = PreferenceManager.isPrivacyAgreementAccepted()

    fun saveMainAgentStatus(status: String) {
        // Keyed by user id, so each account on the device keeps its own status; with no user the
        // write is skipped.
        val currentUserId = userId()
        if (currentUserId.isBlank()) return
        PreferenceManager.saveMainAgentStatus(currentUserId, status)
    }

    fun mainAgentStatus(): String {
        val currentUserId = userId()
        if (currentUserId.isBlank()) return ""
        return PreferenceManager.getMainAgentStatus(currentUserId)
    }

    fun isGuideCompleted(): Boolean {
        val currentUserId = userId()
        if (currentUserId.isBlank()) return false
        return PreferenceManager.isGuideCompleted(currentUserId)
    }

    fun saveGuideCompleted(completed: Boolean) {
        val currentUserId = userId()
        if (currentUserId.isBlank()) return
        PreferenceManager.saveGuideCompleted(currentUserId, completed)
    }

    fun saveGuideOnboardingState(payload: String) {
        val currentUserId = userId()
        if (currentUserId.isBlank()) return
        PreferenceManager.saveGuideOnboardingState(currentUserId, payload)
    }

    fun guideOnboardingState(): String {
        val currentUserId = userId()
        if (currentUserId.isBlank()) return ""
        return PreferenceManager.getGuideOnboardingState(currentUserId)
    }

    fun clearGuideOnboardingState() {
        val currentUserId = userId()
        if (currentUserId.isBlank()) return
        PreferenceManager.clearGuideOnboardingState(currentUserId)
    }

    fun isSmartGroupGuideDismissed(): Boolean {
        val currentUserId = userId()
        if (currentUserId.isBlank()) return false
        return PreferenceManager.isSmartGroupGuideDismissed(currentUserId)
    }

    fun saveSmartGroupGuideDismissed(dismissed: Boolean) {
        val currentUserId = userId()
        if (currentUserId.isBlank()) return
        PreferenceManager.saveSmartGroupGuideDismissed(currentUserId, dismissed)
    }

    /**
     * Storing per user means a later login by another account reads 0, not this birth date.
     */
    fun saveProfileBirthDateMillis(birthDateMillis: Long) {
        val currentUserId = userId()
        if (currentUserId.isBlank()) return
        PreferenceManager.saveProfileBirthDateMillis(currentUserId, birthDateMillis)
    }

    fun profileBirthDateMillis(): Long {
        val currentUserId = userId()
        if (currentUserId.isBlank()) return 0L
        return PreferenceManager.getProfileBirthDateMillis(currentUserId)
    }

    fun saveProfileSetupCompleted(completed: Boolean) {
        val currentUserId = userId()
        if (currentUserId.isBlank()) return
        PreferenceManager.saveProfileSetupCompleted(currentUserId, completed)
    }

    fun isProfileSetupCompleted(): Boolean {
        val currentUserId = userId()
        if (currentUserId.isBlank()) return false
        return PreferenceManager.isProfileSetupCompleted(currentUserId)
    }

    fun savePostLoginChatRoute(route: String) {
        val currentUserId = userId()
        if (currentUserId.isBlank()) return
        PreferenceManager.savePostLoginChatRoute(currentUserId, route)
    }

    fun postLoginChatRoute(): String {
        val currentUserId = userId()
        if (currentUserId.isBlank()) return ""
        return PreferenceManager.getPostLoginChatRoute(currentUserId)
    }

    fun clearPostLoginChatRoute() {
        val currentUserId = userId()
        if (currentUserId.isBlank()) return
        PreferenceManager.clearPostLoginChatRoute(currentUserId)
    }

    fun savePendingInviteCode(code: String) {
        PreferenceManager.savePendingInviteCode(code)
    }

    fun pendingInviteCode(): String = PreferenceManager.getPendingInviteCode()

    fun takePendingInviteCode(): String = PreferenceManager.takePendingInviteCode()

    /**
     * When no separate invite id is given, the inviter id doubles as it.
     */
    fun savePendingGroupInvite(groupId: String, inviterId: String, inviteId: String = inviterId) {
        PreferenceManager.savePendingGroupInvite(groupId, inviterId, inviteId)
    }

    fun pendingGroupInvite(): PendingGroupInvite? {
        // Stored fields are trimmed. A blank invite id falls back to the inviter: group "g1",
        // inviter "u2", invite "" gives inviteId "u2". A blank group or inviter yields null.
        val gid = PreferenceManager.getPendingGroupInviteGroupId().trim()
        val inviter = PreferenceManager.getPendingGroupInviteInviterId().trim()
        val invite = PreferenceManager.getPendingGroupInviteInviteId().trim().ifBlank { inviter }
        if (gid.isBlank() || inviter.isBlank()) return null
        return PendingGroupInvite(groupId = gid, inviterId = inviter, inviteId = invite)
    }

    fun clearPendingGroupInvite() {
        PreferenceManager.clearPendingGroupInvite()
    }

    /** 标记群邀请已消费（按当前登录用户隔离）。 */
    fun markGroupInviteConsumed(groupId: String, inviterId: String) {
        // Consumption is recorded under the trimmed current user; with no user nothing is stored.
        val current = userId().trim()
        if (current.isBlank()) return
        PreferenceManager.saveConsumedGroupInvite(current, groupId, inviterId)
    }

    fun hasConsumedGroupInvite(groupId: String, inviterId: String): Boolean {
        val current = userId().trim()
        if (current.isBlank()) return false
        // The lookup is scoped to the current user, so another account has not consumed the same
        // invite.
        return PreferenceManager.hasConsumedGroupInvite(current, groupId, inviterId)
    }

    fun clearTokens() {
        PreferenceManager.clearTokens()
    }

    fun clearAll() {
        // Clears preferences first, then the API cache, so no cached response outlives the
        // session.
        PreferenceManager.clearAll()
        ApiCacheManager.clearAll()
    }
}
