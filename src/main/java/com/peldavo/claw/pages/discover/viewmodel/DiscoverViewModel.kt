package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.pages.discover.model.AgentTeam

private const val DISCOVER_AI_GROUPS_ENABLED = false

private const val DISCOVER_AI_GROUP_CATEGORY = "AI 群聊"

private const val DISCOVER_RECOMMENDED_CATEGORY = "推荐"

private const val DISCOVER_SMART_PARTY_ENABLED = false

internal fun AgentTeam.isPublicGroupTemplate(): Boolean {
    return this.isPublicGroup
}

/**
 * Case and surrounding whitespace are ignored, so a blank or whitespace-only category counts as
 * recommended.
 */
internal fun String.isDiscoverRecommendCategoryForViewModel(): Boolean {
    return this.trim().lowercase() in setOf(
        "",
        "推荐",
        "recommended",
        "recommend",
    )
}

/**
 * Case and surrounding whitespace are ignored; spaced and unspaced forms plus underscore and
 * hyphen variants all match.
 */
internal fun String.isDiscoverAiGroupCategoryForViewModel(): Boolean {
    return this.trim().lowercase() in setOf(
        "ai 群聊",
        "ai群聊",
        "ai_group",
        "ai-group",
        "group_chat",
        "groupchat",
    )
}

internal fun defaultSmartPartyPrompts(): List<String> {
    return listOf(
        "孩子高考志愿怎么报",
        "让古人聊聊该不该裸辞",
        "小红书账号怎么起步",
        "两个 offer 怎么选",
        "帮我评审 AI 群聊创建流程",
        "复盘这段暧昧是不是我想多了",
    )
}
