/*
 * Holds how many conversations a clear-all run cleared and how many failed.
 */
package com.peldavo.claw.pages.settings.viewmodel

data class ClearChatRecordsResult(
    val clearedCount: Int,
    val failedCount: Int,
)
