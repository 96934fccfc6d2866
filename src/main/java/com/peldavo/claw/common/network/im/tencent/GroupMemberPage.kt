/*
 * One batch of Tencent IM group member records, returned together with a nextSeq sequence value.
 */
package com.peldavo.claw.common.network.im.tencent

import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo

internal data class GroupMemberPage(
    val nextSeq: Long,
    val members: List<V2TIMGroupMemberFullInfo>
)
