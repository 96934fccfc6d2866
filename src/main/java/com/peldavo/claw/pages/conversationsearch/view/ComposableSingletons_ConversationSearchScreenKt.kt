/*
 * Supplies fixed composable lambdas for the conversation search result list: section headers for
 * contacts and messages, and a loading message shown inside a result card. Each is built once and
 * held in a field, so list code can pass the same instance on every recomposition.
 */
package com.peldavo.claw.pages.conversationsearch.view

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec

internal object ComposableSingletons_ConversationSearchScreenKt {
    /**
     * Header item for the contacts section of the results.
     */
    @JvmField
    val lambda_1: @Composable (LazyItemScope.() -> Unit) = { ResultSectionTitle(stringResource(R.string.pages_conversation_search_section_contacts)) }

    @JvmField
    val lambda_2: @Composable (LazyItemScope.() -> Unit) = { ResultSectionTitle(stringResource(R.string.pages_conversation_search_section_messages)) }

    /**
     * Same messages header text as lambda_2.
     */
    @JvmField
    val lambda_3: @Composable (LazyItemScope.() -> Unit) = { ResultSectionTitle(stringResource(R.string.pages_conversation_search_section_messages)) }

    /**
     * Has a ColumnScope receiver because ResultCard takes it as its content.
     */
    @JvmField
    val lambda_4: @Composable (ColumnScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.pages_conversation_search_loading),
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 16.dp,
                    vertical = 14.dp,
                ),
            color = UniClawDesignSpec.Colors.textSecondary,
            style = UniClawDesignSpec.Type.listPreview,
        )
    }

    /**
     * Places the loading text inside a ResultCard so it appears as one list item.
     */
    @JvmField
    val lambda_5: @Composable (LazyItemScope.() -> Unit) = { ResultCard(content = lambda_4) }
}
