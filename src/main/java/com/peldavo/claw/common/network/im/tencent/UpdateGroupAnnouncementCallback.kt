/*
 * Turns the Tencent group announcement update callback into a Boolean for a suspended coroutine:
 * true on success, and false after logging the group ID and SDK error code.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.log.Logger
import com.tencent.imsdk.v2.V2TIMCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class UpdateGroupAnnouncementCallback(
    private val cont: Continuation<Boolean>,
    private val normalizedGroupId: String,
) : V2TIMCallback {
    override fun onSuccess() {
        cont.resume(true)
    }

    override fun onError(code: Int, desc: String?) {
        Logger.e("TencentIMClient", "updateGroupAnnouncement failed: groupId=$normalizedGroupId, code=$code, desc=${desc.orEmpty()}")
        cont.resume(false)
    }
}
