/*
 * Normalizes status strings by trimming and lowercasing them with Locale.ROOT, and reads the
 * legacy "active" as COMPLETED. Only EMPTY or COMPLETED counts as enterable, so " Active "
 * qualifies but "creating" does not.
 */
package com.peldavo.claw.pages.conversationlist.model

import java.util.Locale

object LobsterStatus {
    const val CREATING = "creating"
    const val COMPLETED = "completed"
    const val FAILED = "failed"
    const val INACTIVE = "inactive"
    const val DELETED = "deleted"
    const val EMPTY = ""

    private const val LEGACY_ACTIVE = "active"

    fun normalize(raw: String): String {
        val normalized = raw.trim().lowercase(Locale.ROOT)
        return if (normalized == LEGACY_ACTIVE) COMPLETED else normalized
    }

    fun isEnterable(raw: String): Boolean {
        return when (normalize(raw)) {
            EMPTY, COMPLETED -> true
            else -> false
        }
    }
}
