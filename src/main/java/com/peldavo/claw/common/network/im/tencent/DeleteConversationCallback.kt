/*
 * Completes a suspended conversation delete without ever throwing. Success and failure both resume
 * with Unit. A failure is logged at error level with the conversation id, code and desc, then
 * swallowed.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.log.Logger
import com.tencent.imsdk.v2.V2TIMCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class DeleteConversationCallback(
    private val cont: Continuation<Unit>,
    private val timConversationId: String,
) : V2TIMCallback {
    override fun onSuccess() {
        cont.resume(Unit)
    }

    override fun onError(code: Int, desc: String?) {
        Logger.e(
            "TencentIMClient",
            "deleteConversation failed: conversationId=$timConversationId, code=$code, desc=${desc.orEmpty()}",
        )
        cont.resume(Unit)
    }
}
