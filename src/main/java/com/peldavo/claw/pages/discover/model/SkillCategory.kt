/*
 * Lists skill categories, each paired with a lowercase string value.
 */
package com.peldavo.claw.pages.discover.model

enum class SkillCategory(val value: String) {
    DATA_SOURCE("data_source"),
    ACTION("action"),
    INTEGRATION("integration"),
    OTHER("other")
}
