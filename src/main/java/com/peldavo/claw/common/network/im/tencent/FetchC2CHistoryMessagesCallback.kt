package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.pages.chat.model.Message
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Completes a suspended C2C history fetch with chat-layer messages. On success, every raw message
 * is cached first. Each one is then converted with the default conversation id and the logged-in
 * IM user id, conversions that return null are dropped, and the rest are sorted by ascending
 * timestamp. On failure, the caller gets an empty list, so an empty result can mean either no
 * history or a failed fetch.
 */
internal class FetchC2CHistoryMessagesCallback(
    private val peerId: String,
    private val cont: Continuation<List<Message>>,
    private val defaultConversationId: String,
) : V2TIMValueCallback<List<V2TIMMessage>> {
    override fun onSuccess(t: List<V2TIMMessage>?) {
        val messages = t.orEmpty()
        // 历史消息一起做缓存。
        messages.forEach(TencentIMClient::cacheMessage)
        // sortedBy is stable, so messages with equal timestamps keep the SDK's order.
        val mapped = messages.mapNotNull { message ->
            message.toChatMessage(defaultConversationId, TencentIMClient.loggedInImUserId)
        }.sortedBy { it.timestamp }
        Logger.d("TencentIMClient", "getC2CHistoryMessageList success: peerId=$peerId, mappedCount=${mapped.size}")
        cont.resume(mapped)
    }

    override fun onError(code: Int, desc: String?) {
        Logger.e("TencentIMClient", "getC2CHistoryMessageList failed: peerId=$peerId, code=$code, desc=${desc.orEmpty()}")
        // 拉取失败时返回空列表而不是抛异常。
        cont.resume(emptyList())
    }
}
