/*
 * Maps a raw group type string to PRIVATE or PUBLIC, ignoring case and surrounding spaces, and
 * falls back to PRIVATE.
 */
package com.peldavo.claw.pages.conversationlist.model

enum class GroupType(val value: String) {
    PRIVATE("private"),
    PUBLIC("public");

    companion object {
        fun from(value: String): GroupType {
            val normalized = value.trim().lowercase()
            return entries.firstOrNull { it.value == normalized } ?: PRIVATE
        }
    }
}
