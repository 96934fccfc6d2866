/*
 * Holds a voice clip's size and second values, both nullable and defaulting to zero.
 */
package com.peldavo.claw.pages.chat.model

data class MergeForwardVoiceMeta(
    val size: Long? = 0L,
    val second: Long? = 0L,
)
