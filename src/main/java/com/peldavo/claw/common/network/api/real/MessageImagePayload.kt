/*
 * Carries an image message's uuid, integer format, url, size, width and height, all required.
 */
package com.peldavo.claw.common.network.api.real

data class MessageImagePayload(
    val uuid: String,
    val format: Int,
    val url: String,
    val size: Long,
    val width: Int,
    val height: Int
)
