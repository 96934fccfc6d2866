package com.peldavo.claw.common.network.api.real

/**
 * 会话列表（[LobsterData]）：按创建时间倒序。
 */
private val LOBSTER_CREATED_DESC = Comparator<LobsterData> { o1, o2 ->
    compareValues(o2.createdAt.parseEpochMillis(), o1.createdAt.parseEpochMillis())
}
