/*
 * Archive preview states: loading, ready with entry names plus a truncation flag, or error.
 */
package com.peldavo.claw.pages.chat.view

internal sealed interface ArchivePreviewState {
    data object Loading : ArchivePreviewState
    data class Ready(val entries: List<String>, val truncated: Boolean) : ArchivePreviewState
    data class Error(val message: String) : ArchivePreviewState
}
