package com.peldavo.claw.pages.chat.view

/**
 * 字节读取结果
 */
internal data class ByteReadResult(
    val data: ByteArray,
    val truncated: Boolean
)
