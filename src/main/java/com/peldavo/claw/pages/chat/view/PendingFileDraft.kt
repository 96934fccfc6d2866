/*
 * Pairs a string id with the FileMeta of one pending file.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.model.FileMeta

internal data class PendingFileDraft(
    val id: String,
    val fileMeta: FileMeta
)
