/*
 * Describes an attached file; every field defaults to empty or zero.
 */
package com.peldavo.claw.pages.chat.model

data class FileMeta(
    val fileName: String = "",
    val fileSize: Long = 0,
    val fileUrl: String = "",
    val mimeType: String = ""
)
