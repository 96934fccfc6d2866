/*
 * Builds a callback that hands this conversation's selected message ids, as a set, to the
 * compliance evidence store and then navigates back.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.State
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.compliance.view.ReportChatEvidenceSelectionResult
import com.peldavo.claw.pages.compliance.view.ReportChatEvidenceSelectionStore

internal fun ForwardEvidenceSelectionAction(
    conversationId: String,
    forwardSelectedMessages: State<List<Message>>
) = {
    if (forwardSelectedMessages.value.isNotEmpty()) {
        // The publish comes before back(); with no selection neither runs and the screen stays
        // open.
        ReportChatEvidenceSelectionStore.publish(
            ReportChatEvidenceSelectionResult(
                conversationId,
                forwardSelectedMessages.value.map { it.id }.toSet()
            )
        )
        RouterManager.back()
    }
}
