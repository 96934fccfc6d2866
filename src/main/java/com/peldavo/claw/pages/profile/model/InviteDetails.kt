/*
 * Holds one page of invite records, together with a total count and a total reward token for all
 * invites.
 */
package com.peldavo.claw.pages.profile.model

data class InviteDetails(
    val total: Int,
    val totalRewardToken: Long,
    val page: Int,
    val pageSize: Int,
    val items: List<InviteRecord>,
) {
    companion object {
        /**
         * Empty default: page 1, page size 10, zero totals and no items.
         */
        val EMPTY = InviteDetails(
            total = 0,
            totalRewardToken = 0L,
            page = 1,
            pageSize = 10,
            items = emptyList(),
        )
    }
}
