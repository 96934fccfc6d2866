package com.peldavo.claw.common.network.im

import com.peldavo.claw.pages.chat.model.Message
import kotlinx.coroutines.flow.Flow

/**
 * 消息接收器。
 * 收到新消息时通过 Flow 推送。
 */
interface MessageReceiver {
    /** 新消息 Flow，外部实时订阅 */
    fun observeMessages(): Flow<Message>
}
