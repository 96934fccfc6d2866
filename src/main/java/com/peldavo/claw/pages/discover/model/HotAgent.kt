package com.peldavo.claw.pages.discover.model

/**
 * 热门 Agent
 */
data class HotAgent(
    val id: String,
    val name: String,
    val avatar: String,
    val description: String,
    val category: AgentCategory
)
