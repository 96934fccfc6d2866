/*
 * Renders the contact results as a card body: one ContactRow per friend, separated by themed
 * hairline dividers.
 */
package com.peldavo.claw.pages.conversationsearch.view

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.pages.conversationsearch.viewmodel.ConversationSearchViewModel

internal class ResultCardContent(
    private val viewModel: ConversationSearchViewModel,
) {

    val content: @Composable ColumnScope.() -> Unit = {
        viewModel.contactResults.forEachIndexed { index, friend ->
            ContactRow(friend)
            // Comparing with lastIndex drops the trailing divider; with one contact lastIndex is
            // 0, so none is drawn, and an empty list draws nothing.
            if (index != viewModel.contactResults.lastIndex) {
                HorizontalDivider(
                    thickness = UniClawPageStyle.hairlineThickness,
                    color = UniClawPageStyle.cardItemDivider,
                )
            }
        }
    }
}
