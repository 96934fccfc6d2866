package com.peldavo.claw.common.network.im

import android.app.Application
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType

/**
 * IM 平台客户端接口。
 */
interface IMPlatformClient {

    /**
     * 初始化 SDK。
     */
    fun init(application: Application)

    /** 登录 IM 平台。 */
    suspend fun login(imUserId: String, userSig: String)

    /** 登出 IM 平台 */
    suspend fun logout()

    /** 是否已登录 IM 平台 */
    fun isLoggedIn(): Boolean = false

    /** 数据模式切换通知，useMock 表示是否使用 Mock 数据 */
    fun onDataModeChanged(useMock: Boolean)

    /** 获取会话列表快照 */
    suspend fun getConversations(): List<Conversation>

    /** 获取消息接收器 */
    val messageReceiver: MessageReceiver

    /** 清空会话中的所有消息 */
    suspend fun clearConversationHistory(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
    )

    /** 删除会话 */
    suspend fun deleteConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
    )

    /** 将会话标记为已读 */
    suspend fun markConversationRead(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
    )

    /** 设置会话置顶状态 */
    suspend fun pinConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
        pinned: Boolean,
    )

    /** 设置会话免打扰状态 */
    suspend fun muteConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
        muted: Boolean,
    )

    /** 拉取历史消息 */
    suspend fun getHistoryMessages(
        conversationId: String,
        conversationType: ConversationType,
        count: Int = 50,
    ): List<Message>

    /** 将 IM 语音消息转写为文本，默认返回 null。 */
    suspend fun transcribeVoiceMessage(messageId: String): String? = null

    /** 解析 IM 语音消息的播放地址。 */
    suspend fun resolveVoiceMessageUrl(messageId: String): String? = null

    /** 解析 IM 文件消息的元信息。 */
    suspend fun resolveFileMessageMeta(messageId: String): FileMeta? = null
}
