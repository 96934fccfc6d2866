/*
 * Submits a report through the view model. The conversation, type and reason are fixed when the
 * action is built. The description and image URIs are read from their states at the moment of each
 * call, so later edits are included.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.compliance.viewmodel.ReportEvidenceViewModel
import com.peldavo.claw.pages.conversationlist.model.ConversationType

internal class SubmitReportAction(
    private val viewModel: ReportEvidenceViewModel,
    private val conversationId: String,
    private val conversationType: ConversationType,
    private val reason: String,
    private val description: MutableState<String>,
    private val imageUris: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        viewModel.submit(
            conversationId = conversationId,
            conversationType = conversationType,
            reason = reason,
            description = readDescription(description),
            imageUris = readImageUris(imageUris),
        )
    }
}
