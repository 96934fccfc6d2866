/*
 * Resumes a suspended lookup by message id with the first message the SDK finds, caching it first.
 * An empty list, a null list or an error all resume with null; the error is also logged with the
 * id.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.log.Logger
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class FindMessageByIdCallback(
    private val cont: Continuation<V2TIMMessage?>,
    private val messageId: String,
) : V2TIMValueCallback<List<V2TIMMessage>> {
    override fun onSuccess(t: List<V2TIMMessage>?) {
        // Only the first match is used; any later matches are neither returned nor cached.
        val message = t.orEmpty().firstOrNull()
        message?.let(TencentIMClient::cacheMessage)
        cont.resume(message)
    }

    override fun onError(code: Int, desc: String?) {
        Logger.e("TencentIMClient", "findMessages failed: messageId=$messageId, code=$code, desc=${desc.orEmpty()}")
        cont.resume(null)
    }
}
