/*
 * Describes a video message body as Gson-mapped fields: the video's URL, size, second count and
 * format, plus a thumbnail's URL, size, width, height and format.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

internal data class MessageVideoPayload(
    @SerializedName("video_url")
    val videoUrl: String,
    @SerializedName("video_size")
    val videoSize: Long,
    @SerializedName("video_second")
    val videoSecond: Int,
    @SerializedName("video_format")
    val videoFormat: String,
    @SerializedName("thumb_url")
    val thumbUrl: String,
    @SerializedName("thumb_size")
    val thumbSize: Long,
    @SerializedName("thumb_width")
    val thumbWidth: Int,
    @SerializedName("thumb_height")
    val thumbHeight: Int,
    @SerializedName("thumb_format")
    val thumbFormat: String
)
