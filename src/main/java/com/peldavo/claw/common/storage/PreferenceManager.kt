/*
 * Keeps the app's local state in one private SharedPreferences file: session tokens, user and
 * profile ids, consent flags, pending invites, and per-user or per-conversation UI markers. init
 * must run once before any other call, because every accessor goes through pref(), which reads the
 * lateinit context. Per-user and per-conversation values are stored under keys built from a fixed
 * prefix plus trimmed (and often lowercased) ids. Blank ids make writes return without storing and
 * make reads return an empty or false default. clearAll wipes the file but first captures and then
 * restores a fixed set of keys.
 */
package com.peldavo.claw.common.storage

import android.content.Context

object PreferenceManager {
    /**
     * Set by init to the application context, so the object never holds an Activity; reading it
     * before init throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Every key below lives in this one file, so keys from different features share a namespace
     * and must have distinct prefixes.
     */
    private const val FILE_NAME = "claw_pref"
    private const val KEY_TOKEN = "common_storage_token"
    private const val KEY_ACCESS_TOKEN = "common_storage_access_token"
    private const val KEY_REFRESH_TOKEN = "common_storage_refresh_token"
    private const val KEY_USER_ID = "common_storage_user_id"
    private const val KEY_USER_SIG = "common_storage_user_sig"
    private const val KEY_CLAW_ID = "common_storage_claw_id"
    private const val KEY_CLAW_NAME = "common_storage_claw_name"
    private const val KEY_PRIVACY_AGREEMENT_ACCEPTED = "common_storage_privacy_agreement_accepted"
    private const val KEY_NOTIFICATION_PERMISSION_DISCLOSURE_SHOWN = "common_storage_notification_permission_disclosure_shown"
    private const val KEY_USE_MOCK = "common_storage_use_mock"
    private const val KEY_ALLOW_UNSAFE_SSL = "common_storage_allow_unsafe_ssl"
    private const val KEY_APP_LANGUAGE = "common_storage_app_language"
    private const val KEY_PENDING_INVITE_CODE = "common_storage_pending_invite_code"
    private const val KEY_PENDING_GROUP_INVITE_GROUP_ID = "common_storage_pending_group_invite_group_id"
    private const val KEY_PENDING_GROUP_INVITE_INVITER_ID = "common_storage_pending_group_invite_inviter_id"
    private const val KEY_PENDING_GROUP_INVITE_INVITE_ID = "common_storage_pending_group_invite_invite_id"
    private const val KEY_INTERNAL_GROUP_INVITE_CLIPBOARD_SIGNATURE = "common_storage_internal_group_invite_clipboard_signature"
    private const val KEY_INTERNAL_GROUP_INVITE_CLIPBOARD_MARKED_AT = "common_storage_internal_group_invite_clipboard_marked_at"
    /**
     * Keys ending in an underscore are prefixes; helper methods append a user id and often "_"
     * plus a conversation id to build the real key.
     */
    private const val KEY_CONSUMED_GROUP_INVITE_KEYS_PREFIX = "common_storage_consumed_group_invite_keys_"
    private const val KEY_LOCAL_HIDDEN_MESSAGE_PREFIX = "common_storage_local_hidden_messages_"
    private const val KEY_CONVERSATION_CLEAR_CUTOFF_PREFIX = "common_storage_conversation_clear_cutoff_"
    private const val KEY_CONVERSATION_READ_ANCHOR_PREFIX = "common_storage_conversation_read_anchor_"
    private const val KEY_GUIDE_COMPLETED_PREFIX = "common_storage_guide_completed_"
    private const val KEY_MAIN_AGENT_STATUS_PREFIX = "common_storage_main_agent_status_"
    private const val KEY_MAIN_AGENT_WELCOME_SHOWN_PREFIX = "common_storage_main_agent_welcome_shown_"
    private const val KEY_MAIN_AGENT_READY_NOTICE_SHOWN_PREFIX = "common_storage_main_agent_ready_notice_shown_"
    private const val KEY_GUIDE_ONBOARDING_STATE_PREFIX = "common_storage_guide_onboarding_state_"
    private const val KEY_SMART_GROUP_GUIDE_DISMISSED_PREFIX = "common_storage_smart_group_guide_dismissed_"
    private const val KEY_FORWARD_RECENT_TARGET_KEYS_PREFIX = "common_storage_forward_recent_target_keys_"
    private const val KEY_CHAT_AI_DISCLAIMER_VISIBLE_PREFIX = "common_storage_chat_ai_disclaimer_visible_"
    private const val KEY_GROUP_ACCESS_SYNC_PREFIX = "common_storage_group_access_sync_"
    private const val KEY_GUIDE_OVERLAY_MOCK_CYCLE_INDEX_PREFIX = "common_storage_guide_overlay_mock_cycle_index_"
    private const val KEY_PROFILE_BIRTH_DATE_PREFIX = "common_storage_profile_birth_date_"
    private const val KEY_PROFILE_SETUP_COMPLETED_PREFIX = "common_storage_profile_setup_completed_"
    private const val KEY_POST_LOGIN_CHAT_ROUTE_PREFIX = "common_storage_post_login_chat_route_"
    private const val KEY_RUNTIME_PERMISSION_DISCLOSURE_ACCEPTED_PREFIX = "common_storage_runtime_permission_disclosure_accepted_"

    /**
     * Must be called before any other member, typically at application start; calling it again
     * just replaces the stored application context.
     */
    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /**
     * Looked up on each call instead of cached; the platform returns the same instance for a given
     * file name, so repeated calls share one in-memory map.
     */
    private fun pref() = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Writes the same token under both the plain and the access key in a single edit, so getToken
     * returns it whichever key it checks first. apply() updates memory at once and writes to disk
     * in the background.
     */
    fun saveToken(token: String) {
        pref().edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_ACCESS_TOKEN, token)
            .apply()
    }

    /**
     * Prefers the access key and falls back to the plain key only when the access value is missing
     * or blank; if both are missing the result is "".
     */
    fun getToken(): String {
        return pref().getString(KEY_ACCESS_TOKEN, "").orEmpty().ifBlank {
            pref().getString(KEY_TOKEN, "").orEmpty()
        }
    }

    /**
     * Alias of saveToken, so an access token also overwrites the plain token key.
     */
    fun saveAccessToken(token: String) = saveToken(token)

    fun getAccessToken(): String = getToken()

    fun saveRefreshToken(token: String) {
        pref().edit().putString(KEY_REFRESH_TOKEN, token).apply()
    }

    fun getRefreshToken(): String = pref().getString(KEY_REFRESH_TOKEN, "") ?: ""

    /**
     * Removes the plain, access and refresh tokens in one edit, so no reader sees only some of
     * them removed.
     */
    fun clearTokens() {
        pref().edit()
            .remove(KEY_TOKEN)
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .apply()
    }

    fun saveUserId(userId: String) {
        pref().edit().putString(KEY_USER_ID, userId).apply()
    }

    fun getUserId(): String = pref().getString(KEY_USER_ID, "") ?: ""

    fun saveUserSig(userSig: String) {
        pref().edit().putString(KEY_USER_SIG, userSig).apply()
    }

    fun getUserSig(): String = pref().getString(KEY_USER_SIG, "") ?: ""

    /**
     * Id and name are written in one edit, so the pair changes together.
     */
    fun saveClawProfile(clawId: String, clawName: String) {
        pref().edit()
            .putString(KEY_CLAW_ID, clawId)
            .putString(KEY_CLAW_NAME, clawName)
            .apply()
    }

    fun getClawId(): String = pref().getString(KEY_CLAW_ID, "") ?: ""

    fun getClawName(): String = pref().getString(KEY_CLAW_NAME, "") ?: ""

    fun savePrivacyAgreementAccepted(accepted: Boolean) {
        pref().edit().putBoolean(KEY_PRIVACY_AGREEMENT_ACCEPTED, accepted).apply()
    }

    /**
     * Separates "never answered" from "declined": contains() is false until
     * savePrivacyAgreementAccepted runs, while isPrivacyAgreementAccepted returns false in both
     * cases.
     */
    fun hasPrivacyAgreementAcceptedRecord(): Boolean {
        return pref().contains(KEY_PRIVACY_AGREEMENT_ACCEPTED)
    }

    fun isPrivacyAgreementAccepted(): Boolean {
        return pref().getBoolean(KEY_PRIVACY_AGREEMENT_ACCEPTED, false)
    }

    fun saveNotificationPermissionDisclosureShown(shown: Boolean) {
        pref().edit().putBoolean(KEY_NOTIFICATION_PERMISSION_DISCLOSURE_SHOWN, shown).apply()
    }

    fun hasShownNotificationPermissionDisclosure(): Boolean {
        return pref().getBoolean(KEY_NOTIFICATION_PERMISSION_DISCLOSURE_SHOWN, false)
    }

    /**
     * Accepting stores true under a prefixed key. Declining removes the key instead of storing
     * false, so a declined disclosure reads the same as one that was never shown. A blank
     * disclosure key is ignored.
     */
    fun saveRuntimePermissionDisclosureAccepted(disclosureKey: String, accepted: Boolean) {
        val normalizedKey = runtimePermissionDisclosureAcceptedKey(disclosureKey)
        if (normalizedKey.isBlank()) return
        val editor = pref().edit()
        if (accepted) {
            editor.putBoolean(normalizedKey, true)
        } else {
            editor.remove(normalizedKey)
        }
        editor.apply()
    }

    /**
     * Returns false for a blank key, a removed key, or a key that was never stored.
     */
    fun hasAcceptedRuntimePermissionDisclosure(disclosureKey: String): Boolean {
        val normalizedKey = runtimePermissionDisclosureAcceptedKey(disclosureKey)
        if (normalizedKey.isBlank()) return false
        return pref().getBoolean(normalizedKey, false)
    }

    /**
     * User id is trimmed, and a blank id skips the write. A blank status removes the stored entry,
     * so getMainAgentStatus then returns "".
     */
    fun saveMainAgentStatus(userId: String, status: String) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return
        val normalizedStatus = status.trim()
        val key = mainAgentStatusKey(normalizedUserId)
        if (normalizedStatus.isBlank()) {
            pref().edit().remove(key).apply()
            return
        }
        pref().edit().putString(key, normalizedStatus).apply()
    }

    fun getMainAgentStatus(userId: String): String {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) {
            return ""
        }
        return pref().getString(mainAgentStatusKey(normalizedUserId), "") ?: ""
    }

    /**
     * Conversation id is trimmed and lowercased, so " Conv1 " and "conv1" share a flag. Unlike the
     * status setter, false is stored as a value rather than removing the key.
     */
    fun saveMainAgentWelcomeShown(userId: String, conversationId: String, shown: Boolean) {
        val normalizedUserId = userId.trim()
        val normalizedConversationId = conversationId.trim().lowercase()
        if (normalizedUserId.isBlank() || normalizedConversationId.isBlank()) return
        pref().edit()
            .putBoolean(mainAgentWelcomeShownKey(normalizedUserId, normalizedConversationId), shown)
            .apply()
    }

    /**
     * Reads with the same trim and lowercase rules as the setter; a blank id on either side
     * returns false without a lookup.
     */
    fun hasShownMainAgentWelcome(userId: String, conversationId: String): Boolean {
        val normalizedUserId = userId.trim()
        val normalizedConversationId = conversationId.trim().lowercase()
        if (normalizedUserId.isBlank() || normalizedConversationId.isBlank()) {
            return false
        }
        return pref().getBoolean(mainAgentWelcomeShownKey(normalizedUserId, normalizedConversationId), false)
    }

    /**
     * Same id rules as the welcome flag, but under its own prefix, so the two flags are tracked
     * separately for each user and conversation.
     */
    fun saveMainAgentReadyNoticeShown(userId: String, conversationId: String, shown: Boolean) {
        val normalizedUserId = userId.trim()
        val normalizedConversationId = conversationId.trim().lowercase()
        if (normalizedUserId.isBlank() || normalizedConversationId.isBlank()) return
        pref().edit()
            .putBoolean(mainAgentReadyNoticeShownKey(normalizedUserId, normalizedConversationId), shown)
            .apply()
    }

    fun hasShownMainAgentReadyNotice(userId: String, conversationId: String): Boolean {
        val normalizedUserId = userId.trim()
        val normalizedConversationId = conversationId.trim().lowercase()
        if (normalizedUserId.isBlank() || normalizedConversationId.isBlank()) {
            return false
        }
        return pref().getBoolean(mainAgentReadyNoticeShownKey(normalizedUserId, normalizedConversationId), false)
    }

    fun saveUseMock(useMock: Boolean) {
        pref().edit().putBoolean(KEY_USE_MOCK, useMock).apply()
    }

    /**
     * The caller supplies the default, which is returned until saveUseMock has stored a value;
     * clearAll keeps this key.
     */
    fun getUseMock(defaultValue: Boolean): Boolean {
        return pref().getBoolean(KEY_USE_MOCK, defaultValue)
    }

    fun saveAllowUnsafeSsl(allowUnsafeSsl: Boolean) {
        pref().edit().putBoolean(KEY_ALLOW_UNSAFE_SSL, allowUnsafeSsl).apply()
    }

    /**
     * Returns the caller's default when the key is absent; clearAll keeps this key as well.
     */
    fun getAllowUnsafeSsl(defaultValue: Boolean): Boolean {
        return pref().getBoolean(KEY_ALLOW_UNSAFE_SSL, defaultValue)
    }

    /**
     * Uses commit(), which writes synchronously, so the tag is on disk when the method returns;
     * the tag is trimmed first.
     */
    fun saveAppLanguage(languageTag: String) {
        pref().edit().putString(KEY_APP_LANGUAGE, languageTag.trim()).commit()
    }

    fun getAppLanguage(): String = pref().getString(KEY_APP_LANGUAGE, "") ?: ""

    /**
     * Opens the same file straight from the given context, so it also works before init has run.
     */
    fun getAppLanguage(context: Context): String {
        return context.applicationContext
            .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            .getString(KEY_APP_LANGUAGE, "") ?: ""
    }

    /**
     * Trims the code; a blank code removes any stored one instead of storing an empty string.
     */
    fun savePendingInviteCode(code: String) {
        val normalizedCode = code.trim()
        if (normalizedCode.isBlank()) {
            pref().edit().remove(KEY_PENDING_INVITE_CODE).apply()
            return
        }
        pref().edit().putString(KEY_PENDING_INVITE_CODE, normalizedCode).apply()
    }

    fun getPendingInviteCode(): String {
        return pref().getString(KEY_PENDING_INVITE_CODE, "") ?: ""
    }

    /**
     * Reads and then removes the code, so a second call returns "". The removal uses apply(), so
     * the in-memory value is already gone for the next reader.
     */
    fun takePendingInviteCode(): String {
        val code = getPendingInviteCode()
        pref().edit().remove(KEY_PENDING_INVITE_CODE).apply()
        return code
    }

    /**
     * inviteId defaults to inviterId, and a blank inviteId also falls back to the trimmed inviter
     * id. A blank group or inviter id clears all three pending keys instead of storing a partial
     * invite. Example: ("g1", " u2 ", "") stores g1, u2, u2.
     */
    fun savePendingGroupInvite(groupId: String, inviterId: String, inviteId: String = inviterId) {
        val normalizedGroupId = groupId.trim()
        val normalizedInviterId = inviterId.trim()
        val normalizedInviteId = inviteId.trim().ifBlank { normalizedInviterId }
        if (normalizedGroupId.isBlank() || normalizedInviterId.isBlank()) {
            clearPendingGroupInvite()
            return
        }
        pref().edit()
            .putString(KEY_PENDING_GROUP_INVITE_GROUP_ID, normalizedGroupId)
            .putString(KEY_PENDING_GROUP_INVITE_INVITER_ID, normalizedInviterId)
            .putString(KEY_PENDING_GROUP_INVITE_INVITE_ID, normalizedInviteId)
            .apply()
    }

    fun getPendingGroupInviteGroupId(): String {
        return pref().getString(KEY_PENDING_GROUP_INVITE_GROUP_ID, "") ?: ""
    }

    fun getPendingGroupInviteInviterId(): String {
        return pref().getString(KEY_PENDING_GROUP_INVITE_INVITER_ID, "") ?: ""
    }

    fun getPendingGroupInviteInviteId(): String {
        return pref().getString(KEY_PENDING_GROUP_INVITE_INVITE_ID, "") ?: ""
    }

    fun clearPendingGroupInvite() {
        pref().edit()
            .remove(KEY_PENDING_GROUP_INVITE_GROUP_ID)
            .remove(KEY_PENDING_GROUP_INVITE_INVITER_ID)
            .remove(KEY_PENDING_GROUP_INVITE_INVITE_ID)
            .apply()
    }

    /**
     * Ignored when the trimmed signature is blank or markedAt is zero or negative, so a stored
     * mark always has a non-blank signature and a positive time.
     */
    fun saveInternalGroupInviteClipboardMark(signature: String, markedAt: Long) {
        val normalizedSignature = signature.trim()
        if (normalizedSignature.isBlank() || markedAt <= 0L) return
        pref().edit()
            .putString(KEY_INTERNAL_GROUP_INVITE_CLIPBOARD_SIGNATURE, normalizedSignature)
            .putLong(KEY_INTERNAL_GROUP_INVITE_CLIPBOARD_MARKED_AT, markedAt)
            .apply()
    }

    /**
     * Always returns an InternalGroupInviteClipboardMark; when nothing was saved it holds "" and
     * 0L, which the caller can check against the setter's rules.
     */
    fun getInternalGroupInviteClipboardMark(): InternalGroupInviteClipboardMark {
        val signature = pref().getString(KEY_INTERNAL_GROUP_INVITE_CLIPBOARD_SIGNATURE, "") ?: ""
        val markedAt = pref().getLong(KEY_INTERNAL_GROUP_INVITE_CLIPBOARD_MARKED_AT, 0L)
        return InternalGroupInviteClipboardMark(signature, markedAt)
    }

    /**
     * Each user has one string set of "group|inviter" keys. The set read from storage is copied
     * into a mutable set before adding, because a set returned by getStringSet must not be changed
     * in place. If add() returns false the key is already present and nothing is written.
     */
    fun saveConsumedGroupInvite(userId: String, groupId: String, inviterId: String) {
        val key = consumedGroupInviteKey(userId, groupId, inviterId)
        if (key.isBlank()) return
        val storageKey = consumedGroupInviteKeysKey(userId)
        val consumedKeys = (pref().getStringSet(storageKey, emptySet()) ?: emptySet())
            .toMutableSet()
        if (!consumedKeys.add(key)) return
        pref().edit()
            .putStringSet(storageKey, consumedKeys)
            .apply()
    }

    /**
     * Any blank id gives an empty key and false. Lookup uses the same lowercased "group|inviter"
     * form, so case differences in the ids still match.
     */
    fun hasConsumedGroupInvite(userId: String, groupId: String, inviterId: String): Boolean {
        val key = consumedGroupInviteKey(userId, groupId, inviterId)
        if (key.isBlank()) return false
        return key in (pref().getStringSet(consumedGroupInviteKeysKey(userId), emptySet()) ?: emptySet())
    }

    /**
     * The per-user, per-conversation set is copied, extended and written back. A duplicate id
     * returns early without a write, and any blank id skips the call.
     */
    fun hideLocalMessage(userId: String, conversationId: String, messageId: String) {
        val normalizedUserId = userId.trim()
        val normalizedConversationId = conversationId.trim()
        val normalizedMessageId = messageId.trim()
        if (normalizedUserId.isBlank() || normalizedConversationId.isBlank() || normalizedMessageId.isBlank()) {
            return
        }
        val storageKey = hiddenMessageKey(normalizedUserId, normalizedConversationId)
        val hiddenMessageIds = (pref().getStringSet(storageKey, emptySet()) ?: emptySet())
            .toMutableSet()
        if (!hiddenMessageIds.add(normalizedMessageId)) return
        pref().edit()
            .putStringSet(storageKey, hiddenMessageIds)
            .apply()
    }

    /**
     * Returns a copy of the stored set, so callers can hold or change it without touching
     * SharedPreferences' internal set.
     */
    fun getHiddenLocalMessageIds(userId: String, conversationId: String): Set<String> {
        val normalizedUserId = userId.trim()
        val normalizedConversationId = conversationId.trim()
        if (normalizedUserId.isBlank() || normalizedConversationId.isBlank()) {
            return emptySet()
        }
        return pref().getStringSet(hiddenMessageKey(normalizedUserId, normalizedConversationId), emptySet())
            ?.toSet()
            .orEmpty()
    }

    /**
     * Joins the ids as prefix + userId + "_" + conversationId; the callers pass ids that are
     * already trimmed.
     */
    private fun hiddenMessageKey(userId: String, conversationId: String): String {
        return "$KEY_LOCAL_HIDDEN_MESSAGE_PREFIX${userId}_$conversationId"
    }

    /**
     * Stores a positive epoch-style cutoff for a user and a lowercased conversation id. Zero or
     * negative values are ignored rather than clearing an earlier cutoff.
     */
    fun saveConversationClearCutoff(userId: String, conversationId: String, cutoffTimestamp: Long) {
        val normalizedUserId = userId.trim()
        val normalizedConversationId = conversationId.trim().lowercase()
        if (normalizedUserId.isBlank() || normalizedConversationId.isBlank() || cutoffTimestamp <= 0L) {
            return
        }
        pref().edit()
            .putLong(conversationClearCutoffKey(normalizedUserId, normalizedConversationId), cutoffTimestamp)
            .apply()
    }

    /**
     * Returns 0L when nothing is stored or an id is blank, so callers can treat 0 as "no cutoff".
     */
    fun getConversationClearCutoff(userId: String, conversationId: String): Long {
        val normalizedUserId = userId.trim()
        val normalizedConversationId = conversationId.trim().lowercase()
        if (normalizedUserId.isBlank() || normalizedConversationId.isBlank()) {
            return 0L
        }
        return pref().getLong(conversationClearCutoffKey(normalizedUserId, normalizedConversationId), 0L)
    }

    private fun conversationClearCutoffKey(userId: String, conversationId: String): String {
        return "$KEY_CONVERSATION_CLEAR_CUTOFF_PREFIX${userId}_$conversationId"
    }

    /**
     * Anchors are stored as Long values under prefix + userId + "_" + lowercased key. A timestamp
     * of zero or less removes the anchor.
     */
    fun saveConversationReadAnchor(userId: String, conversationKey: String, timestamp: Long) {
        val normalizedUserId = userId.trim()
        val normalizedConversationKey = conversationKey.trim().lowercase()
        if (normalizedUserId.isBlank() || normalizedConversationKey.isBlank()) return
        val storageKey = conversationReadAnchorKey(normalizedUserId, normalizedConversationKey)
        if (timestamp <= 0L) {
            pref().edit().remove(storageKey).apply()
            return
        }
        pref().edit().putLong(storageKey, timestamp).apply()
    }

    /**
     * Scans every entry in the file, keeps keys that start with this user's prefix and hold a
     * Long, and strips the prefix back off. Example: key "…read_anchor_u1_c9" with 170 becomes
     * "c9" → 170.
     */
    fun getConversationReadAnchors(userId: String): Map<String, Long> {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return emptyMap()
        val prefix = "$KEY_CONVERSATION_READ_ANCHOR_PREFIX${normalizedUserId}_"
        return pref().all.mapNotNull { (key, value) ->
            if (!key.startsWith(prefix)) return@mapNotNull null
            val timestamp = value as? Long ?: return@mapNotNull null
            key.removePrefix(prefix) to timestamp
        }.toMap()
    }

    /**
     * Collects the matching keys from a snapshot of all entries, then removes them all in one
     * editor, so the user's anchors go in a single apply.
     */
    fun clearConversationReadAnchors(userId: String) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return
        val prefix = "$KEY_CONVERSATION_READ_ANCHOR_PREFIX${normalizedUserId}_"
        val editor = pref().edit()
        pref().all.keys
            .filter { it.startsWith(prefix) }
            .forEach(editor::remove)
        editor.apply()
    }

    private fun conversationReadAnchorKey(userId: String, conversationKey: String): String {
        return "$KEY_CONVERSATION_READ_ANCHOR_PREFIX${userId}_$conversationKey"
    }

    /**
     * Stores the flag under prefix + trimmed user id; a blank id skips the write.
     */
    fun saveGuideCompleted(userId: String, completed: Boolean) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return
        pref().edit().putBoolean(guideCompletedKey(normalizedUserId), completed).apply()
    }

    fun isGuideCompleted(userId: String): Boolean {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return false
        return pref().getBoolean(guideCompletedKey(normalizedUserId), false)
    }

    private fun guideCompletedKey(userId: String): String {
        return "$KEY_GUIDE_COMPLETED_PREFIX$userId"
    }

    private fun mainAgentStatusKey(userId: String): String {
        return "$KEY_MAIN_AGENT_STATUS_PREFIX$userId"
    }

    private fun mainAgentWelcomeShownKey(userId: String, conversationId: String): String {
        return "$KEY_MAIN_AGENT_WELCOME_SHOWN_PREFIX${userId}_$conversationId"
    }

    private fun mainAgentReadyNoticeShownKey(userId: String, conversationId: String): String {
        return "$KEY_MAIN_AGENT_READY_NOTICE_SHOWN_PREFIX${userId}_$conversationId"
    }

    /**
     * Stores the payload string as given after trimming. A blank payload removes the key, so the
     * getter then returns "".
     */
    fun saveGuideOnboardingState(userId: String, payload: String) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return
        val normalizedPayload = payload.trim()
        val storageKey = guideOnboardingStateKey(normalizedUserId)
        if (normalizedPayload.isBlank()) {
            pref().edit().remove(storageKey).apply()
            return
        }
        pref().edit().putString(storageKey, normalizedPayload).apply()
    }

    fun getGuideOnboardingState(userId: String): String {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return ""
        return pref().getString(guideOnboardingStateKey(normalizedUserId), "") ?: ""
    }

    /**
     * Removes only this user's onboarding state; other per-user keys stay.
     */
    fun clearGuideOnboardingState(userId: String) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return
        pref().edit().remove(guideOnboardingStateKey(normalizedUserId)).apply()
    }

    private fun guideOnboardingStateKey(userId: String): String {
        return "$KEY_GUIDE_ONBOARDING_STATE_PREFIX$userId"
    }

    fun saveSmartGroupGuideDismissed(userId: String, dismissed: Boolean) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return
        pref().edit().putBoolean(smartGroupGuideDismissedKey(normalizedUserId), dismissed).apply()
    }

    fun isSmartGroupGuideDismissed(userId: String): Boolean {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return false
        return pref().getBoolean(smartGroupGuideDismissedKey(normalizedUserId), false)
    }

    private fun smartGroupGuideDismissedKey(userId: String): String {
        return "$KEY_SMART_GROUP_GUIDE_DISMISSED_PREFIX$userId"
    }

    /**
     * Trims, drops blanks, de-duplicates keeping first order, and keeps at most 12. The result is
     * stored as one newline-joined string, and an empty result removes the key. Example: [" a ",
     * "b", "a", ""] is stored as "a\nb".
     */
    fun saveForwardRecentTargetKeys(userId: String, keys: List<String>) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return
        val normalizedKeys = keys.asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
            .take(12)
            .toList()
        val storageKey = forwardRecentTargetKeysKey(normalizedUserId)
        if (normalizedKeys.isEmpty()) {
            pref().edit().remove(storageKey).apply()
            return
        }
        pref().edit()
            .putString(storageKey, normalizedKeys.joinToString(separator = "\n"))
            .apply()
    }

    /**
     * Splits on newlines and applies the same trim, blank, distinct and 12-item rules, so the list
     * returned never holds more than 12 entries.
     */
    fun getForwardRecentTargetKeys(userId: String): List<String> {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return emptyList()
        val rawValue = pref().getString(forwardRecentTargetKeysKey(normalizedUserId), "").orEmpty()
        if (rawValue.isBlank()) return emptyList()
        return rawValue.split('\n')
            .asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
            .take(12)
            .toList()
    }

    /**
     * The conversation key is lowercased, so callers may pass it in any case. Both true and false
     * are stored, so after any save the getter returns a non-null value.
     */
    fun saveChatAiDisclaimerVisible(
        userId: String,
        conversationKey: String,
        visible: Boolean
    ) {
        val normalizedUserId = userId.trim()
        val normalizedConversationKey = conversationKey.trim().lowercase()
        if (normalizedUserId.isBlank() || normalizedConversationKey.isBlank()) return
        pref().edit()
            .putBoolean(
                chatAiDisclaimerVisibleKey(normalizedUserId, normalizedConversationKey),
                visible
            )
            .apply()
    }

    /**
     * Three-valued: null means a blank id or no stored choice; otherwise the stored Boolean is
     * returned. The contains() check is what separates "never saved" from a saved false.
     */
    fun getChatAiDisclaimerVisible(
        userId: String,
        conversationKey: String
    ): Boolean? {
        val normalizedUserId = userId.trim()
        val normalizedConversationKey = conversationKey.trim().lowercase()
        if (normalizedUserId.isBlank() || normalizedConversationKey.isBlank()) return null
        val storageKey = chatAiDisclaimerVisibleKey(normalizedUserId, normalizedConversationKey)
        val prefs = pref()
        if (!prefs.contains(storageKey)) return null
        return prefs.getBoolean(storageKey, false)
    }

    /**
     * Keyed only by the lowercased conversation id, not by user, so all users in this file share
     * one event per conversation. A blank payload removes it.
     */
    fun saveGroupAccessSyncEvent(conversationId: String, payload: String) {
        val normalizedConversationId = conversationId.trim().lowercase()
        if (normalizedConversationId.isBlank()) return
        val normalizedPayload = payload.trim()
        val storageKey = groupAccessSyncKey(normalizedConversationId)
        if (normalizedPayload.isBlank()) {
            pref().edit().remove(storageKey).apply()
            return
        }
        pref().edit().putString(storageKey, normalizedPayload).apply()
    }

    fun getGroupAccessSyncEvent(conversationId: String): String {
        val normalizedConversationId = conversationId.trim().lowercase()
        if (normalizedConversationId.isBlank()) return ""
        return pref().getString(groupAccessSyncKey(normalizedConversationId), "") ?: ""
    }

    /**
     * Defaults to 0 when the user id is blank or nothing is stored.
     */
    fun getGuideOverlayMockCycleIndex(userId: String): Int {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return 0
        return pref().getInt(guideOverlayMockCycleIndexKey(normalizedUserId), 0)
    }

    /**
     * Negative indexes are stored as 0 (for example -3 becomes 0), so the getter never returns a
     * negative value.
     */
    fun saveGuideOverlayMockCycleIndex(userId: String, index: Int) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return
        pref().edit()
            .putInt(guideOverlayMockCycleIndexKey(normalizedUserId), index.coerceAtLeast(0))
            .apply()
    }

    /**
     * A non-positive millis value removes the stored date, so 0L from the getter means "no date".
     */
    fun saveProfileBirthDateMillis(userId: String, birthDateMillis: Long) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return
        val key = profileBirthDateKey(normalizedUserId)
        if (birthDateMillis <= 0L) {
            pref().edit().remove(key).apply()
            return
        }
        pref().edit().putLong(key, birthDateMillis).apply()
    }

    fun getProfileBirthDateMillis(userId: String): Long {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return 0L
        return pref().getLong(profileBirthDateKey(normalizedUserId), 0L)
    }

    fun saveProfileSetupCompleted(userId: String, completed: Boolean) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return
        pref().edit().putBoolean(profileSetupCompletedKey(normalizedUserId), completed).apply()
    }

    fun isProfileSetupCompleted(userId: String): Boolean {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return false
        return pref().getBoolean(profileSetupCompletedKey(normalizedUserId), false)
    }

    /**
     * The route is trimmed; a blank route removes the stored one instead of saving "".
     */
    fun savePostLoginChatRoute(userId: String, route: String) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return
        val normalizedRoute = route.trim()
        val key = postLoginChatRouteKey(normalizedUserId)
        if (normalizedRoute.isBlank()) {
            pref().edit().remove(key).apply()
            return
        }
        pref().edit().putString(key, normalizedRoute).apply()
    }

    fun getPostLoginChatRoute(userId: String): String {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return ""
        return pref().getString(postLoginChatRouteKey(normalizedUserId), "") ?: ""
    }

    /**
     * Removes the route for this user only, leaving routes stored for other users untouched.
     */
    fun clearPostLoginChatRoute(userId: String) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return
        pref().edit().remove(postLoginChatRouteKey(normalizedUserId)).apply()
    }

    private fun chatAiDisclaimerVisibleKey(
        userId: String,
        conversationKey: String
    ): String {
        return "$KEY_CHAT_AI_DISCLAIMER_VISIBLE_PREFIX${userId}_$conversationKey"
    }

    private fun forwardRecentTargetKeysKey(userId: String): String {
        return "$KEY_FORWARD_RECENT_TARGET_KEYS_PREFIX$userId"
    }

    private fun groupAccessSyncKey(conversationId: String): String {
        return "$KEY_GROUP_ACCESS_SYNC_PREFIX$conversationId"
    }

    private fun guideOverlayMockCycleIndexKey(userId: String): String {
        return "$KEY_GUIDE_OVERLAY_MOCK_CYCLE_INDEX_PREFIX$userId"
    }

    private fun profileBirthDateKey(userId: String): String {
        return "$KEY_PROFILE_BIRTH_DATE_PREFIX$userId"
    }

    private fun profileSetupCompletedKey(userId: String): String {
        return "$KEY_PROFILE_SETUP_COMPLETED_PREFIX$userId"
    }

    private fun postLoginChatRouteKey(userId: String): String {
        return "$KEY_POST_LOGIN_CHAT_ROUTE_PREFIX$userId"
    }

    /**
     * Trims the user id itself, since saveConsumedGroupInvite and hasConsumedGroupInvite pass it
     * in untrimmed; the id is not lowercased.
     */
    private fun consumedGroupInviteKeysKey(userId: String): String {
        return "$KEY_CONSUMED_GROUP_INVITE_KEYS_PREFIX${userId.trim()}"
    }

    /**
     * Returns "" when any id is blank, which both callers treat as "skip". Otherwise returns the
     * lowercased "group|inviter" pair. The user id only acts as a blank check here, because it
     * already selects the set.
     */
    private fun consumedGroupInviteKey(userId: String, groupId: String, inviterId: String): String {
        val normalizedUserId = userId.trim()
        val normalizedGroupId = groupId.trim()
        val normalizedInviterId = inviterId.trim()
        if (normalizedUserId.isBlank() || normalizedGroupId.isBlank() || normalizedInviterId.isBlank()) {
            return ""
        }
        return "${normalizedGroupId.lowercase()}|${normalizedInviterId.lowercase()}"
    }

    /**
     * Returns "" for a blank disclosure key so both callers can bail out; otherwise returns the
     * prefix plus the trimmed key.
     */
    private fun runtimePermissionDisclosureAcceptedKey(disclosureKey: String): String {
        val normalizedKey = disclosureKey.trim()
        if (normalizedKey.isBlank()) return ""
        return "$KEY_RUNTIME_PERMISSION_DISCLOSURE_ACCEPTED_PREFIX$normalizedKey"
    }

    /**
     * Clears all stored data except mock/SSL settings, pending invites,
     * privacy agreement consent and runtime permission disclosure answers.
     */
    fun clearAll() {
        // All surviving values are read before clear(), because once the editor is applied they
        // are gone.
        val prefs = pref()
        // For each boolean, whether the key exists is recorded as well as its value, so a key that
        // was never set stays absent after the reset instead of becoming false.
        val hasMockConfig = prefs.contains(KEY_USE_MOCK)
        val useMock = prefs.getBoolean(KEY_USE_MOCK, false)
        val hasUnsafeSslConfig = prefs.contains(KEY_ALLOW_UNSAFE_SSL)
        val allowUnsafeSsl = prefs.getBoolean(KEY_ALLOW_UNSAFE_SSL, false)
        val pendingInviteCode = prefs.getString(KEY_PENDING_INVITE_CODE, "").orEmpty()
        val pendingGroupInviteGroupId = prefs.getString(KEY_PENDING_GROUP_INVITE_GROUP_ID, "").orEmpty()
        val pendingGroupInviteInviterId = prefs.getString(KEY_PENDING_GROUP_INVITE_INVITER_ID, "").orEmpty()
        val pendingGroupInviteInviteId = prefs.getString(KEY_PENDING_GROUP_INVITE_INVITE_ID, "").orEmpty()
        val hasPrivacyAgreementConfig = prefs.contains(KEY_PRIVACY_AGREEMENT_ACCEPTED)
        val privacyAgreementAccepted = prefs.getBoolean(KEY_PRIVACY_AGREEMENT_ACCEPTED, false)
        // Collects every prefixed disclosure entry that holds a Boolean; entries of any other type
        // are dropped by the clear.
        val runtimePermissionDisclosureValues = prefs.all.mapNotNull { (key, value) ->
            if (!key.startsWith(KEY_RUNTIME_PERMISSION_DISCLOSURE_ACCEPTED_PREFIX)) return@mapNotNull null
            (key to (value as? Boolean ?: return@mapNotNull null))
        }
        // An editor applies clear() before its puts no matter what order they were called in, so
        // the values written below survive the clear.
        val editor = prefs.edit().clear()
        if (hasMockConfig) {
            editor.putBoolean(KEY_USE_MOCK, useMock)
        }
        if (hasUnsafeSslConfig) {
            editor.putBoolean(KEY_ALLOW_UNSAFE_SSL, allowUnsafeSsl)
        }
        if (pendingInviteCode.isNotBlank()) {
            editor.putString(KEY_PENDING_INVITE_CODE, pendingInviteCode)
        }
        // The group invite is restored only when both group and inviter ids are present, and a
        // blank invite id again falls back to the inviter id, matching savePendingGroupInvite's
        // rules.
        if (pendingGroupInviteGroupId.isNotBlank() && pendingGroupInviteInviterId.isNotBlank()) {
            editor.putString(KEY_PENDING_GROUP_INVITE_GROUP_ID, pendingGroupInviteGroupId)
            editor.putString(KEY_PENDING_GROUP_INVITE_INVITER_ID, pendingGroupInviteInviterId)
            editor.putString(
                KEY_PENDING_GROUP_INVITE_INVITE_ID,
                pendingGroupInviteInviteId.ifBlank { pendingGroupInviteInviterId }
            )
        }
        if (hasPrivacyAgreementConfig) {
            editor.putBoolean(KEY_PRIVACY_AGREEMENT_ACCEPTED, privacyAgreementAccepted)
        }
        runtimePermissionDisclosureValues.forEach { (key, value) ->
            editor.putBoolean(key, value)
        }
        // A single apply() publishes the clear and the restored keys together, so no reader sees
        // the file half reset.
        editor.apply()
    }
}
