package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.log.Logger
import com.tencent.imsdk.v2.V2TIMGroupMemberInfoResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Turns one page of group members into a GroupMemberPage (next seq plus members) for a suspended
 * caller. A null result yields nextSeq 0 and no members. On failure, the requested nextSeq is
 * logged and the caller is resumed with null.
 */
internal class FetchGroupMemberPageCallback(
    private val cont: Continuation<GroupMemberPage?>,
    private val groupId: String,
    private val nextSeq: Long,
) : V2TIMValueCallback<V2TIMGroupMemberInfoResult> {
    override fun onSuccess(t: V2TIMGroupMemberInfoResult?) {
        // 分页拉取成员时保留腾讯返回的 nextSeq。
        cont.resume(
            GroupMemberPage(
                t?.nextSeq ?: 0L,
                t?.memberInfoList.orEmpty(),
            ),
        )
    }

    override fun onError(code: Int, desc: String?) {
        Logger.e(
            "TencentIMClient",
            "getGroupMemberList failed: groupId=$groupId, nextSeq=$nextSeq, code=$code, desc=${desc.orEmpty()}",
        )
        // Null rather than an empty page, so the caller can tell an error apart from a page with
        // no members.
        cont.resume(null)
    }
}
