/*
 * Upload result: a required url plus optional path, size and type.
 */
package com.peldavo.claw.common.network.api

data class MediaUploadResult(
    val url: String,
    val path: String = "",
    val size: Long = 0L,
    val contentType: String = ""
)
