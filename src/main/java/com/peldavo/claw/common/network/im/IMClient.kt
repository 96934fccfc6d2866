/*
 * Routes IM operations either to a mock implementation or to the Tencent IM implementation,
 * reading AppConfig.isMockMode() on every call instead of caching the mode. init and
 * onDataModeChanged always reach both implementations. Of the mode-dependent calls, only
 * messageReceiver, logout, getConversations and isLoggedIn delegate to the mock side. The rest
 * return null, empty lists, false, or true for some group writes, or fabricate a result. Login is
 * gated on privacy consent, uses a prefixed user id and registers push afterwards, while logout
 * unregisters push and always clears the app icon badge.
 */
package com.peldavo.claw.common.network.im

import android.app.Application
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.network.im.mock.MockIMClient
import com.peldavo.claw.common.network.im.push.IMPushManager
import com.peldavo.claw.common.network.im.tencent.TencentIMClient
import com.peldavo.claw.common.notification.badge.AppIconBadgeManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType

object IMClient {

    /**
     * 统一 IM 客户端门面。内部按当前模式路由到 mock / 腾讯 IMSDK 实现。
     */
    private val mockImpl: IMPlatformClient = MockIMClient
    /**
     * Both fields hold singleton objects, and the send, revoke and group methods below call
     * TencentIMClient directly, so they reach the same instance as tencentImpl.
     */
    private val tencentImpl: IMPlatformClient = TencentIMClient

    /**
     * PLATFORM LIFECYCLE EXPORT
     * 初始化 mock 与腾讯 IM 两个实现。
     */
    fun init(application: Application) {
        // Both implementations are initialized whatever the current mode is, so either one can
        // serve calls if the mode changes later.
        mockImpl.init(application)
        tencentImpl.init(application)
    }

    /**
     * The receiver returned belongs to the mode at call time; a later mode switch does not replace
     * a receiver the caller already holds.
     */
    fun messageReceiver(): MessageReceiver =
        if (AppConfig.isMockMode()) mockImpl.messageReceiver
        else tencentImpl.messageReceiver

    /**
     * PLATFORM LIFECYCLE EXPORT
     * 已同意隐私协议且非 mock 模式时，以 user_ 前缀登录腾讯 IM 并注册推送。
     */
    suspend fun login(userId: String, userSig: String) {
        // Without privacy consent the call returns silently, so no IM login or push registration
        // happens and the caller sees no error.
        if (!AuthState.hasAcceptedPrivacyAgreement()) {
            return
        }
        if (AppConfig.isMockMode()) {
            return
        }
        // For example, userId "42" logs in to Tencent IM as "user_42".
        val imUserId = "user_$userId"
        tencentImpl.login(imUserId, userSig)
        // Push registration runs only after the login call returns normally; if login throws, push
        // is never registered.
        IMPushManager.registerAfterImLogin()
    }

    /**
     * PLATFORM LIFECYCLE EXPORT
     * 退出当前模式下的 IM 账号，并清除桌面角标。
     */
    suspend fun logout() {
        // In mock mode only mockImpl is logged out and push is left untouched.
        if (AppConfig.isMockMode()) {
            mockImpl.logout()
        } else {
            tencentImpl.logout()
            IMPushManager.unregisterAfterImLogout()
        }
        // The badge is cleared in both modes, but only after the logout call returns; an exception
        // from logout skips it.
        AppIconBadgeManager.clear("im-logout")
    }

    /**
     * PLATFORM MESSAGE HISTORY EXPORT
     * 拉取指定会话的消息列表；mock 模式返回空列表。
     */
    suspend fun getHistoryMessages(
        conversationId: String,
        conversationType: ConversationType,
        count: Int = 50,
    ): List<Message> {
        // Mock mode does not ask mockImpl for history, so the list is always empty there.
        if (AppConfig.isMockMode()) {
            return emptyList()
        }
        return tencentImpl.getHistoryMessages(conversationId, conversationType, count)
    }

    /**
     * PLATFORM CONVERSATION EXPORT
     * 拉取会话列表。
     */
    suspend fun getConversations(): List<Conversation> {
        if (AppConfig.isMockMode()) {
            return mockImpl.getConversations()
        }
        return tencentImpl.getConversations()
    }

    fun isLoggedIn(): Boolean {
        return if (AppConfig.isMockMode()) mockImpl.isLoggedIn() else tencentImpl.isLoggedIn()
    }

    /**
     * PLATFORM CONVERSATION READ EXPORT
     * 把指定会话标记为已读。
     */
    suspend fun markConversationRead(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
    ) {
        // rawConversationId defaults to an empty string and is passed through unchanged; pin,
        // mute, delete and clear below handle it the same way.
        if (AppConfig.isMockMode()) {
            return
        }
        tencentImpl.markConversationRead(
            conversationId = conversationId,
            conversationType = conversationType,
            rawConversationId = rawConversationId,
        )
    }

    suspend fun pinConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
        pinned: Boolean,
    ) {
        if (AppConfig.isMockMode()) {
            return
        }
        tencentImpl.pinConversation(
            conversationId = conversationId,
            conversationType = conversationType,
            rawConversationId = rawConversationId,
            pinned = pinned,
        )
    }

    suspend fun muteConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
        muted: Boolean,
    ) {
        if (AppConfig.isMockMode()) {
            return
        }
        tencentImpl.muteConversation(
            conversationId = conversationId,
            conversationType = conversationType,
            rawConversationId = rawConversationId,
            muted = muted,
        )
    }

    suspend fun deleteConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
    ) {
        if (AppConfig.isMockMode()) {
            return
        }
        tencentImpl.deleteConversation(
            conversationId = conversationId,
            conversationType = conversationType,
            rawConversationId = rawConversationId,
        )
    }

    suspend fun clearConversationHistory(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
    ) {
        if (AppConfig.isMockMode()) {
            return
        }
        tencentImpl.clearConversationHistory(
            conversationId = conversationId,
            conversationType = conversationType,
            rawConversationId = rawConversationId,
        )
    }

    /**
     * PLATFORM MEDIA EXPORT
     * 云端语音转文字：转录指定消息的语音内容。
     * @param messageId 语音消息的 ID。
     * @return 转录后的文字内容，失败返回 null。
     */
    suspend fun transcribeVoiceMessage(messageId: String): String? {
        // A blank id and mock mode both give null before the SDK is reached, so callers cannot
        // tell them apart from a lookup that found nothing.
        if (messageId.isBlank() || AppConfig.isMockMode()) return null
        return tencentImpl.transcribeVoiceMessage(messageId)
    }

    /**
     * PLATFORM MEDIA EXPORT
     * 按 messageId 获取语音消息的播放资源。
     * @return 播放用 URL/本地路径；取不到时返回 null。
     */
    suspend fun resolveVoiceMessageUrl(messageId: String): String? {
        if (messageId.isBlank() || AppConfig.isMockMode()) return null
        return tencentImpl.resolveVoiceMessageUrl(messageId)
    }

    /**
     * PLATFORM MEDIA EXPORT
     * 按 messageId 获取文件消息的元信息。
     * @return 文件元信息；取不到时返回 null。
     */
    suspend fun resolveFileMessageMeta(messageId: String): FileMeta? {
        if (messageId.isBlank() || AppConfig.isMockMode()) return null
        return tencentImpl.resolveFileMessageMeta(messageId)
    }

    /**
     * PLATFORM MESSAGE SEND EXPORT
     * 统一发送文本消息入口。
     */
    suspend fun sendTextMessage(
        conversationId: String,
        conversationType: ConversationType,
        content: String,
        atUserIds: List<String> = emptyList(),
        quotedMessageId: String? = null,
        quotedSenderUserId: String? = null,
        quotedPreview: String? = null,
    ): Message? {
        // Mock mode yields null here and in the other send methods, so a null result cannot be
        // read as proof of a failed network send.
        if (AppConfig.isMockMode()) {
            return null
        }
        return TencentIMClient.sendTextMessage(
            conversationId,
            conversationType,
            content,
            atUserIds,
            quotedMessageId,
            quotedSenderUserId,
            quotedPreview,
        )
    }

    suspend fun sendMediaMessage(
        conversationId: String,
        conversationType: ConversationType,
        draft: LocalMediaDraft,
    ): Message? {
        if (AppConfig.isMockMode()) {
            return null
        }
        return TencentIMClient.sendMediaMessage(conversationId, conversationType, draft)
    }

    suspend fun sendFileMessage(
        conversationId: String,
        conversationType: ConversationType,
        fileMeta: FileMeta,
    ): Message? {
        if (AppConfig.isMockMode()) {
            return null
        }
        return TencentIMClient.sendFileMessage(conversationId, conversationType, fileMeta)
    }

    suspend fun sendVoiceMessage(
        conversationId: String,
        conversationType: ConversationType,
        voiceMeta: VoiceMeta,
    ): Message? {
        if (AppConfig.isMockMode()) {
            return null
        }
        return TencentIMClient.sendVoiceMessage(conversationId, conversationType, voiceMeta)
    }

    /**
     * PLATFORM MESSAGE EXPORT
     * 撤回消息。
     */
    suspend fun revokeMessage(messageId: String): Boolean {
        // Blank ids and mock mode both report false, the same value as a refused revoke.
        if (messageId.isBlank() || AppConfig.isMockMode()) return false
        return TencentIMClient.revokeMessage(messageId)
    }

    /**
     * PLATFORM GROUP EXPORT
     * 加入公开群；群不存在时创建。
     */
    suspend fun joinOrCreatePublicGroup(groupId: String, groupName: String): IMGroupProfile? {
        if (AppConfig.isMockMode()) {
            // In mock mode the id is trimmed and a blank name falls back to it, so groupId " g1 "
            // with name "  " yields groupId "g1", groupName "g1", memberCount 1.
            val safeGroupId = groupId.trim()
            if (safeGroupId.isBlank()) {
                return null
            }
            return IMGroupProfile(
                groupId = safeGroupId,
                groupName = groupName.trim().ifBlank { safeGroupId },
                memberCount = 1,
            )
        }
        // Real mode passes groupId and groupName untrimmed, unlike the mock branch above.
        return TencentIMClient.joinOrCreatePublicGroup(groupId, groupName)
    }

    /**
     * PLATFORM GROUP EXPORT
     * 读取群资料。
     */
    suspend fun getGroupProfile(groupId: String): IMGroupProfile? {
        // Mock mode returns null rather than a fabricated profile, unlike joinOrCreatePublicGroup.
        if (groupId.isBlank() || AppConfig.isMockMode()) {
            return null
        }
        return TencentIMClient.getGroupProfile(groupId)
    }

    suspend fun getGroupMembers(groupId: String): List<IMGroupMemberProfile> {
        if (groupId.isBlank() || AppConfig.isMockMode()) {
            return emptyList()
        }
        return TencentIMClient.getGroupMembers(groupId)
    }

    suspend fun getUserProfiles(userIds: Collection<String>): List<IMUserProfile> {
        // An empty collection skips the SDK call entirely.
        if (userIds.isEmpty() || AppConfig.isMockMode()) {
            return emptyList()
        }
        return TencentIMClient.getUserProfiles(userIds)
    }

    /**
     * PLATFORM GROUP EXPORT
     * 退出一个群聊。
     */
    suspend fun quitGroup(groupId: String): Boolean {
        // A blank id fails even in mock mode, while any non-blank id reports success there without
        // contacting anything.
        if (groupId.isBlank()) {
            return false
        }
        if (AppConfig.isMockMode()) {
            return true
        }
        return TencentIMClient.quitGroup(groupId)
    }

    fun markPendingGroupMemberKicked(groupId: String, memberIds: Collection<String>) {
        // No result is returned: a blank group, an empty member set or mock mode are dropped
        // without notice.
        if (groupId.isBlank() || memberIds.isEmpty() || AppConfig.isMockMode()) {
            return
        }
        TencentIMClient.markPendingGroupMemberKicked(groupId, memberIds)
    }

    fun markPendingGroupMemberInvited(
        groupId: String,
        memberIds: Collection<String>,
        inviterDisplayName: String,
    ) {
        // A blank inviter name drops the whole call, so none of the members is marked.
        if (
            groupId.isBlank() ||
            memberIds.isEmpty() ||
            inviterDisplayName.isBlank() ||
            AppConfig.isMockMode()
        ) {
            return
        }
        TencentIMClient.markPendingGroupMemberInvited(groupId, memberIds, inviterDisplayName)
    }

    suspend fun updateGroupAnnouncement(groupId: String, announcement: String?): Boolean {
        if (groupId.isBlank()) {
            return false
        }
        // Mock mode reports success without storing the announcement anywhere.
        if (AppConfig.isMockMode()) {
            return true
        }
        return TencentIMClient.updateGroupAnnouncement(groupId, announcement)
    }

    fun onDataModeChanged(useMock: Boolean) {
        // Both implementations receive the flag, whichever one is currently active.
        mockImpl.onDataModeChanged(useMock)
        tencentImpl.onDataModeChanged(useMock)
    }
}
