package com.peldavo.claw.common.network.api

/** 智能群推荐结果：群名、推荐语、主持智能体 ID 与成员智能体。 */
data class SmartGroupRecommendation(
    val groupName: String,
    val recommendation: String,
    val hostAgentId: Int,
    val agents: List<SmartGroupAgent>
)
