/*
 * Process-wide holder for message selections, keeping two separate values. publish sets an
 * observable pending result, and consume clears it. setInitialSelection stores a starting
 * selection that peek reads and clearInitialSelection drops. Every lookup compares the stored
 * conversation id with the trimmed argument, ignoring case. A mismatch returns null or leaves the
 * stored value untouched.
 */
package com.peldavo.claw.pages.compliance.view

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

const val REPORT_CHAT_EVIDENCE_PICK_MODE = "evidence_select"

object ReportChatEvidenceSelectionStore {
    private val pendingResult = MutableStateFlow<ReportChatEvidenceSelectionResult?>(null)
    /**
     * This is a plain var, not a flow, so collectors of observe are never told when it changes.
     */
    private var initialSelection: ReportChatEvidenceSelectionResult? = null

    fun observe(): StateFlow<ReportChatEvidenceSelectionResult?> = pendingResult.asStateFlow()

    fun publish(result: ReportChatEvidenceSelectionResult) {
        pendingResult.value = result
    }

    fun setInitialSelection(result: ReportChatEvidenceSelectionResult) {
        initialSelection = result
    }

    fun peek(conversationId: String): ReportChatEvidenceSelectionResult? {
        val current = initialSelection ?: return null
        // Only the argument is trimmed, so a stored id with leading or trailing spaces can never
        // match.
        if (!current.conversationId.equals(conversationId.trim(), ignoreCase = true)) {
            return null
        }
        return current
    }

    fun clearInitialSelection(conversationId: String) {
        val current = initialSelection ?: return
        if (current.conversationId.equals(conversationId.trim(), ignoreCase = true)) {
            initialSelection = null
        }
    }

    fun consume(conversationId: String) {
        val current = pendingResult.value ?: return
        if (current.conversationId.equals(conversationId.trim(), ignoreCase = true)) {
            pendingResult.value = null
        }
    }
}
