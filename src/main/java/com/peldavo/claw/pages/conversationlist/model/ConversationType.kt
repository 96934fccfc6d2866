/*
 * Maps stored type strings to conversation kinds; from trims and lowercases its input, and unknown
 * or blank values fall back to LOBSTER.
 */
package com.peldavo.claw.pages.conversationlist.model

/**
 * 会话类型。
 */
enum class ConversationType(val value: String) {
    LOBSTER("lobster"),
    GROUP("group");

    companion object {
        fun from(value: String): ConversationType {
            return entries.firstOrNull { it.value == value.trim().lowercase() } ?: LOBSTER
        }
    }
}
