/*
 * Opens the chat screen in evidence-selection mode for one conversation. It first puts the message
 * IDs already chosen in the view model into the selection store. It then URL-encodes the ID, type
 * and title into the route path.
 */
package com.peldavo.claw.pages.compliance.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.compliance.viewmodel.ReportEvidenceViewModel
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal class OpenEvidenceChatSelection(
    private val conversationId: String,
    private val viewModel: ReportEvidenceViewModel,
    private val conversationType: String,
    private val conversationTitle: String,
    private val defaultChatTitle: String,
) : () -> Unit {
    override fun invoke() {
        // The store is filled before navigating, so the selection is in place before the chat
        // route opens.
        ReportChatEvidenceSelectionStore.setInitialSelection(
            ReportChatEvidenceSelectionResult(
                conversationId = conversationId,
                selectedMessageIds = viewModel.selectedChatEvidenceIds,
            ),
        )
        val encodedConversationId = URLEncoder.encode(conversationId, StandardCharsets.UTF_8.name())
        val encodedConversationType = URLEncoder.encode(conversationType, StandardCharsets.UTF_8.name())
        // A blank title, such as one made only of spaces, is replaced by defaultChatTitle.
        // URLEncoder uses form encoding, so "My chat" becomes "My+chat".
        val encodedTitle =
            URLEncoder.encode(
                conversationTitle.ifBlank { defaultChatTitle },
                StandardCharsets.UTF_8.name(),
            )

        RouterManager.navigate(
            "pages/chat/$encodedConversationId/$encodedConversationType/$encodedTitle?rawConversationId=&mode=evidence_select",
        )
    }
}
