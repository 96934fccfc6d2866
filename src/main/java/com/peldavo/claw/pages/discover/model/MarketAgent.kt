package com.peldavo.claw.pages.discover.model

/**
 * 市场 Agent
 */
data class MarketAgent(
    val id: String,
    val name: String,
    val avatar: String,
    val category: AgentCategory,
    val description: String,
    val capabilities: List<String>,
    val creator: String,
    val isOfficial: Boolean,
    val addedCount: Int
)
