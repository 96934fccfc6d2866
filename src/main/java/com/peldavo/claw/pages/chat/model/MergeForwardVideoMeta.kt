/*
 * Holds a video's size, second and format values, plus thumbnail size, dimensions and format, for
 * a merged forward item.
 */
package com.peldavo.claw.pages.chat.model

data class MergeForwardVideoMeta(
    val size: Long? = 0L,
    val second: Long? = 0L,
    val format: String? = "",
    val thumbUrl: String? = "",
    val thumbSize: Long? = 0L,
    val thumbWidth: Int? = 0,
    val thumbHeight: Int? = 0,
    val thumbFormat: String? = "",
)
