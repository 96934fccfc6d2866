package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.SystemNotificationItem

/**
 * 通知列表：按创建时间**新到旧**。
 */
private val SYSTEM_NOTIFICATION_ORDER = Comparator<SystemNotificationItem> { a, b ->
    compareValues(b.createdAt, a.createdAt)
}
