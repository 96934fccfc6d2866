/*
 * Turns the join-group SDK callback into a coroutine that always resumes with Unit, so a failed
 * join never stops the caller; only a debug log records the failure code.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.log.Logger
import com.tencent.imsdk.v2.V2TIMCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * joinGroup 回调：成功直接返回，失败仅记录日志（不抛异常）。
 */
class JoinGroupCallback(
    private val cont: Continuation<Unit>,
    private val groupId: String
) : V2TIMCallback {

    override fun onSuccess() {
        cont.resume(Unit)
    }

    override fun onError(code: Int, desc: String?) {
        Logger.d("TencentIMClient", "joinGroup result: groupId=$groupId, code=$code, desc=${desc.orEmpty()}")
        cont.resume(Unit)
    }
}
