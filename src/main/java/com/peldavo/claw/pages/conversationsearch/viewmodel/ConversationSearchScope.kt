/*
 * Defines the two search scopes and maps raw text to one of them, ignoring surrounding whitespace
 * and letter case.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

enum class ConversationSearchScope(
    val value: String,
) {
    CHAT("chat"),
    CONTACTS("contacts"),
    ;

    companion object {
        /**
         * Null, blank or unknown input falls back to CHAT; for example, " Contacts " trims to
         * "Contacts" and matches CONTACTS.
         */
        fun fromRaw(raw: String?): ConversationSearchScope {
            val normalized = raw?.trim().orEmpty()
            return entries.firstOrNull { scope ->
                scope.value.equals(normalized, ignoreCase = true)
            } ?: CHAT
        }
    }
}
