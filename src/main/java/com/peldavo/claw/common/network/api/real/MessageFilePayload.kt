/*
 * Describes a file attachment by url, file name and size, reading file_name from JSON.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class MessageFilePayload(
    val url: String,
    @SerializedName("file_name") val fileName: String,
    val size: Long
)
