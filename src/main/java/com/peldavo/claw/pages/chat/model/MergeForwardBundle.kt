/*
 * Groups forwarded chat items under a title and count; every field is nullable but has a non-null
 * default.
 */
package com.peldavo.claw.pages.chat.model

data class MergeForwardBundle(
  val kind: String? = "merge_forward",
  val title: String? = "",
  val count: Int? = 0,
  val items: List<MergeForwardItem>? = emptyList(),
)
