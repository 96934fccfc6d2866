/*
 * Comparator that orders system notifications by createdAt descending, so the newest comes first;
 * equal timestamps compare as 0.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.common.network.api.SystemNotificationItem

import kotlin.comparisons.compareValues

/** 按创建时间倒序(最新在前) */
class SystemNotificationCreatedAtDesc : Comparator<SystemNotificationItem> {
    override fun compare(o1: SystemNotificationItem, o2: SystemNotificationItem): Int =
        compareValues(o2.createdAt, o1.createdAt)
}
