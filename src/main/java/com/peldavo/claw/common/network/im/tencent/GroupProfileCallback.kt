/*
 * Turns the group-info SDK callback into a suspended result. It prefers the requested group, falls
 * back to any successful entry, and otherwise resumes with null, so callers never receive an
 * exception from this path.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.network.im.IMGroupProfile
import com.tencent.imsdk.v2.V2TIMGroupInfoResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * getGroupsInfo 回调：优先提取目标群，否则取第一个成功结果，并转换为内部模型。
 */
class GroupProfileCallback(
    private val cont: Continuation<IMGroupProfile?>,
    private val normalizedGroupId: String
) : V2TIMValueCallback<List<V2TIMGroupInfoResult>> {

    override fun onSuccess(list: List<V2TIMGroupInfoResult>?) {
        val results = list.orEmpty()
        // Group IDs are compared ignoring case, and a null groupInfo counts as an empty ID. A
        // result with resultCode 0 but null groupInfo still matches the fallback and yields null.
        val info = results.firstOrNull {
            it.resultCode == 0 &&
                (it.groupInfo?.groupID.orEmpty()).equals(normalizedGroupId, ignoreCase = true)
        }?.groupInfo ?: results.firstOrNull {
            it.resultCode == 0
        }?.groupInfo
        cont.resume(info?.toImGroupProfile())
    }

    override fun onError(code: Int, desc: String?) {
        Logger.e(
            "TencentIMClient",
            "getGroupsInfo failed: groupId=$normalizedGroupId, code=$code, desc=${desc.orEmpty()}"
        )
        cont.resume(null)
    }
}
