/*
 * Gathers the whole conversation list across seq-based pages. Each page's conversations are
 * appended to the shared acc list. While the result is not finished, the next page is requested
 * through TencentIMClient.fetchConversationPage, passing the same acc and onComplete. A null
 * result also ends the paging.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.log.Logger
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversationResult
import com.tencent.imsdk.v2.V2TIMValueCallback

internal class FetchConversationPageCallback(
    private val acc: MutableList<V2TIMConversation>,
    private val onComplete: (List<V2TIMConversation>) -> Unit,
) : V2TIMValueCallback<V2TIMConversationResult> {
    override fun onSuccess(t: V2TIMConversationResult?) {
        // 腾讯会话列表采用 seq 分页，这里每拿到一页就累积，直到结果标记 finished。
        acc += t?.conversationList.orEmpty()
        if (t == null || t.isFinished) onComplete(acc)
        else TencentIMClient.fetchConversationPage(t.nextSeq, acc, onComplete)
    }

    override fun onError(code: Int, desc: String?) {
        Logger.e("TencentIMClient", "getConversationList failed: code=$code, desc=${desc.orEmpty()}")
        // On error, the pages gathered so far are still delivered to onComplete as a partial list.
        onComplete(acc)
    }
}
