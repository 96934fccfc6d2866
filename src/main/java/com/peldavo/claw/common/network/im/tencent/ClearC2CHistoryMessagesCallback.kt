/*
 * Bridges the IM SDK's callback for clearing one-to-one (C2C) history to a suspended coroutine.
 * Success resumes with Unit. Any error is logged and resumed as an IllegalStateException carrying
 * userId, code and desc, so the awaiting caller throws.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.log.Logger
import com.tencent.imsdk.v2.V2TIMCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ClearC2CHistoryMessagesCallback(
    private val cont: Continuation<Unit>,
    private val userId: String,
) : V2TIMCallback {
    override fun onSuccess() {
        cont.resume(Unit)
    }

    override fun onError(code: Int, desc: String?) {
        val error = IllegalStateException("clearC2CHistoryMessage failed: userId=$userId, code=$code, desc=${desc.orEmpty()}")
        Logger.e("TencentIMClient", error.message.orEmpty())
        cont.resumeWithException(error)
    }
}
