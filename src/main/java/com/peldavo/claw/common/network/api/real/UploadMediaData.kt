/*
 * Carries a file's url, path, size and content type; absent JSON keys keep these defaults.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class UploadMediaData(
    val url: String = "",
    val path: String = "",
    val size: Long = 0L,
    @SerializedName("content_type")
    val contentType: String = ""
)
