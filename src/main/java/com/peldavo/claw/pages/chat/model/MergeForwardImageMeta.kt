/*
 * Holds a forwarded image's uuid, format code, size and pixel dimensions; every field is nullable.
 */
package com.peldavo.claw.pages.chat.model

data class MergeForwardImageMeta(
  val uuid: String? = "",
  val format: Int? = 0,
  val size: Long? = 0L,
  val width: Int? = 0,
  val height: Int? = 0,
)
