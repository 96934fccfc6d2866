/*
 * Fixed agent categories, each with the lowercase key it is matched by.
 */
package com.peldavo.claw.pages.discover.model

enum class AgentCategory(val value: String) {
    DEVELOPMENT("development"),
    MARKETING("marketing"),
    LEGAL_FINANCE("legal_finance"),
    OPERATIONS("operations"),
    OTHER("other");

    companion object {
        fun from(value: String): AgentCategory {
            // Input is trimmed and lowercased before matching, so " Marketing " gives MARKETING,
            // and anything unmatched, including empty text, falls back to OTHER.
            return entries.firstOrNull { it.value == value.trim().lowercase() } ?: OTHER
        }
    }
}
