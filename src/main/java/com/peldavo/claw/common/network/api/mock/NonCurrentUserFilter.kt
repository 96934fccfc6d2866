/*
 * Predicate that rejects only the user whose id equals currentUserId; every other user passes.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.login.model.User

/** 判断是否为非当前用户 */
internal class NonCurrentUserFilter(private val currentUserId: String) : (User) -> Boolean {
    override fun invoke(u: User): Boolean = u.id != currentUserId
}
