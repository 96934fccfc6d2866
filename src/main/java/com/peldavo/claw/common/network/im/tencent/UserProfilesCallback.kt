/*
 * Turns the user-info SDK callback into a coroutine that returns internal profiles. On error it
 * logs the requested ID count and resumes with an empty list, so callers never get an exception.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.network.im.IMUserProfile
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * getUsersInfo 回调：成功时转换列表，失败时返回空列表（不抛异常）。
 */
class UserProfilesCallback(
    private val cont: Continuation<List<IMUserProfile>>,
    private val imUserIds: List<String>
) : V2TIMValueCallback<List<V2TIMUserFullInfo>> {

    override fun onSuccess(list: List<V2TIMUserFullInfo>?) {
        // Entries whose stripped, trimmed ID is blank are dropped, so the result can be shorter
        // than the request; a null nickname or avatar becomes an empty string.
        val mapped = list.orEmpty().mapNotNull { item ->
            val userId = stripTencentPrefix(item.userID.orEmpty()).trim()
            if (userId.isBlank()) return@mapNotNull null
            IMUserProfile(
                userId = userId,
                nickname = item.nickName.orEmpty().trim(),
                avatar = item.faceUrl.orEmpty().trim()
            )
        }
        cont.resume(mapped)
    }

    override fun onError(code: Int, desc: String?) {
        Logger.e(
            "TencentIMClient",
            "getUsersInfo failed: count=${imUserIds.size}, code=$code, desc=${desc.orEmpty()}"
        )
        cont.resume(emptyList())
    }
}
