package com.peldavo.claw.pages.discover.model

/**
 * 市场 Skill
 */
data class MarketSkill(
    val id: String,
    val name: String,
    val icon: String,
    val category: SkillCategory,
    val description: String,
    val installed: Boolean
)
