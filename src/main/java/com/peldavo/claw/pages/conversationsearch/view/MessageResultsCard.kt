/*
 * Lays out message search results as a column of MessageGroupRow entries, each given the current
 * keyword, with themed hairline dividers between neighbours.
 */
package com.peldavo.claw.pages.conversationsearch.view

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.pages.conversationsearch.viewmodel.ConversationSearchViewModel

internal class MessageResultsCard(
    private val viewModel: ConversationSearchViewModel,
) {

    val content: @Composable ColumnScope.() -> Unit = {
        viewModel.messageResults.forEachIndexed { index, result ->
            MessageGroupRow(
                result,
                viewModel.keyword,
            )
            // Dividers go only between rows: with three results, indexes 0 and 1 get one and index
            // 2 does not, so two are drawn.
            if (index != viewModel.messageResults.lastIndex) {
                HorizontalDivider(
                    thickness = UniClawPageStyle.hairlineThickness,
                    color = UniClawPageStyle.cardItemDivider,
                )
            }
        }
    }
}
