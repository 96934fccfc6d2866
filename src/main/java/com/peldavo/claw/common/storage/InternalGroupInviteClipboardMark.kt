/*
 * Pairs a signature string with the Long time at which it was marked.
 */
package com.peldavo.claw.common.storage

data class InternalGroupInviteClipboardMark(
    val signature: String,
    val markedAt: Long
)
