/*
 * Resumes a suspended group-history page fetch with the raw SDK messages, unmapped and uncached. A
 * null list becomes empty. A failure is logged and also resumes empty, so callers cannot tell a
 * failure from an empty page.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.log.Logger
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class FetchGroupHistoryPageCallback(
    private val cont: Continuation<List<V2TIMMessage>>,
    private val groupId: String,
) : V2TIMValueCallback<List<V2TIMMessage>> {
    override fun onSuccess(t: List<V2TIMMessage>?) {
        cont.resume(t.orEmpty())
    }

    override fun onError(code: Int, desc: String?) {
        Logger.e("TencentIMClient", "getGroupHistoryMessageList failed: groupId=$groupId, code=$code, desc=${desc.orEmpty()}")
        cont.resume(emptyList())
    }
}
