/*
 * Bridges the IM SDK's callback for clearing group history to a suspended coroutine. Success
 * resumes with Unit. Any error is logged and resumed as an IllegalStateException carrying groupId,
 * code and desc, so the awaiting caller throws.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.log.Logger
import com.tencent.imsdk.v2.V2TIMCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ClearGroupHistoryMessagesCallback(
    private val cont: Continuation<Unit>,
    private val groupId: String,
) : V2TIMCallback {
    override fun onSuccess() {
        cont.resume(Unit)
    }

    override fun onError(code: Int, desc: String?) {
        val error = IllegalStateException("clearGroupHistoryMessage failed: groupId=$groupId, code=$code, desc=${desc.orEmpty()}")
        Logger.e("TencentIMClient", error.message.orEmpty())
        cont.resumeWithException(error)
    }
}
