/*
 * Describes one chat media item, such as its remote url, an optional local copy, dimensions, byte
 * size, duration and transcoding status.
 */
package com.peldavo.claw.pages.chat.model

/**
 * The thumbnail url defaults to the main url when none is given.
 */
data class MediaAttachment(
  val resourceId: String,
  val url: String,
  val thumbnailUrl: String = url,
  val localUri: String? = null,
  val mimeType: String = "",
  val fileName: String = "",
  val width: Int? = null,
  val height: Int? = null,
  val sizeBytes: Long? = null,
  val durationSec: Long? = null,
  val transcodingStatus: String? = null,
)
