/*
 * Bridges a Tencent IM receive-option callback for a group to a suspended coroutine. Success
 * resumes it with Unit. An error resumes it with an IllegalStateException naming the group, the
 * conversation, the type, the mute flag and the SDK code.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.tencent.imsdk.v2.V2TIMCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class GroupReceiveMessageOptCallback(
    private val cont: Continuation<Unit>,
    private val groupId: String,
    private val conversationId: String,
    private val conversationType: ConversationType,
    private val muted: Boolean,
) : V2TIMCallback {
    override fun onSuccess() {
        cont.resume(Unit)
    }

    /**
     * A continuation throws if it is resumed twice, so only one of onSuccess and onError may run
     * for each instance.
     */
    override fun onError(code: Int, desc: String?) {
        cont.resumeWithException(
            IllegalStateException(
                "setReceiveMessageOpt failed: groupId=$groupId, conversationId=$conversationId, " +
                    "conversationType=$conversationType, muted=$muted, code=$code, desc=${desc.orEmpty()}",
            ),
        )
    }
}
