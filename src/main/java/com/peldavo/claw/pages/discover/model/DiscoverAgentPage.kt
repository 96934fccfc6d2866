package com.peldavo.claw.pages.discover.model

/**
 * Discover 页 Agent 列表分页数据。
 */
data class DiscoverAgentPage(
    val items: List<DiscoverAgentCard>,
    val categories: List<String>,
    val total: Int,
    val page: Int,
    val pageSize: Int
)
