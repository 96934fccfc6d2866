/*
 * Treats group creation as best-effort for a suspended caller: both the success path and the error
 * path resume with Unit. The created id the SDK returns is ignored.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.log.Logger
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CreatePublicGroupCallback(
    private val cont: Continuation<Unit>,
    private val groupId: String,
) : V2TIMValueCallback<String> {
    override fun onSuccess(t: String?) {
        cont.resume(Unit)
    }

    /**
     * Errors are logged only at debug level and described as "skipped", not as failures.
     */
    override fun onError(code: Int, desc: String?) {
        Logger.d(
            "TencentIMClient",
            "createGroup skipped: groupId=$groupId, code=$code, desc=${desc.orEmpty()}",
        )
        // Resumes normally, so the caller cannot tell a failed create from a successful one.
        cont.resume(Unit)
    }
}
