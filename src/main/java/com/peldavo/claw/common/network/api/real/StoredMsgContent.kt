/*
 * Holds stored message content; fields a message type lacks stay empty or null.
 */
package com.peldavo.claw.common.network.api.real

data class StoredMsgContent(
    val msgType: String = "",
    val text: String = "",
    val url: String = "",
    val fileName: String = "",
    val fileSize: Long? = null,
    val durationMs: Long? = null,
    val customData: String = "",
)
