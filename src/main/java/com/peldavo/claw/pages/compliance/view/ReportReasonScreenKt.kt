/*
 * Shows a list of report reasons for a conversation. The user can tick several of them, then moves
 * on to the evidence page. The chosen reason ids live in a saveable set. Tapping a row adds its id
 * to the set or removes it, and the Next button is enabled only while the set is not empty. On
 * Next, the chosen labels are resolved in list order and joined. Those labels and the three
 * conversation values are then URL-encoded into one route string for RouterManager.
 */
@file:JvmName("ReportReasonScreenKt")

package com.peldavo.claw.pages.compliance.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.pages.compliance.model.ReportReasonOptions

import java.net.URLEncoder

@Composable
fun ReportReasonScreen(
    conversationId: String,
    conversationType: String,
    conversationTitle: String
) {
    // rememberSaveable keeps the chosen ids across configuration changes. Each toggle assigns a
    // new immutable set, so the state change triggers recomposition, and using a set means an id
    // can never be held twice.
    var selectedReasonIds by rememberSaveable { mutableStateOf(setOf<String>()) }
    val scrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ReportPageBackground)
    ) {
        ReportPageTopBar(title = stringResource(R.string.pages_report_reason_title))

        Text(
            text = stringResource(R.string.pages_report_reason_prompt),
            modifier = Modifier.padding(
                start = pageHorizontalPadding,
                top = 16.dp,
                end = pageHorizontalPadding,
                bottom = 8.dp
            ),
            color = ReportTextPrimary,
            style = TextStyle(
                fontSize = 16.dpText,
                fontWeight = FontWeight.W500,
                lineHeight = 24.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )

        // weight(1f) gives this list all the height left between the prompt and the button. The
        // button stays pinned at the bottom while only the reasons scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .padding(horizontal = pageHorizontalPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            ReportReasonOptions.forEach { option ->
                val label = stringResource(option.labelRes)
                // A row is drawn as selected purely by whether its option id is in the set, so
                // selection survives even if labels change language.
                val selected = option.id in selectedReasonIds
                ReasonRow(
                    label = label,
                    selected = selected,
                    onClick = {
                        selectedReasonIds = if (option.id in selectedReasonIds) {
                            // Tapping a chosen row removes its id. For example, {a} becomes {} and
                            // Next turns disabled again, while tapping b on {a} gives {a, b}.
                            selectedReasonIds - option.id
                        } else {
                            selectedReasonIds + option.id
                        }
                    }
                )
            }
            // Empty space at the end of the scrolling content, so the last row does not sit flush
            // against the button area.
            Box(modifier = Modifier.height(16.dp))
        }

        val nextText = stringResource(R.string.pages_report_reason_next)
        val nextEnabled = selectedReasonIds.isNotEmpty()
        // The reason text filters ReportReasonOptions rather than walking the set, so labels
        // follow display order, not tap order. Tapping third then first yields "first、third".
        // Every query value goes through URLEncoder, so an '&' or '=' inside a title cannot split
        // the query, though spaces become '+'.
        UniClawActionButton(
            text = nextText,
            onClick = {
                val reasonText = ReportReasonOptions
                    .filter { it.id in selectedReasonIds }
                    .map { L10n.text(it.labelRes) }
                    .joinToString("、")
                RouterManager.navigate(
                    "pages/chat/report/evidence?conversationId=${URLEncoder.encode(conversationId, "UTF-8")}" +
                        "&conversationType=${URLEncoder.encode(conversationType, "UTF-8")}" +
                        "&conversationTitle=${URLEncoder.encode(conversationTitle, "UTF-8")}" +
                        "&reason=${URLEncoder.encode(reasonText, "UTF-8")}"
                )
            },
            modifier = Modifier
                .navigationBarsPadding()
                .padding(
                    start = pageHorizontalPadding,
                    top = 12.dp,
                    end = pageHorizontalPadding,
                    bottom = 20.dp
                )
                .fillMaxWidth(),
            enabled = nextEnabled
        )
    }
}

@Composable
private fun ReasonRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The row has a fixed 48dp height. The white fill and the click feedback share ReportRowShape,
    // and the padding comes after uniclawClickable, so the whole row, padding included, is
    // tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(Color.White, ReportRowShape)
            .uniclawClickable(
                shape = ReportRowShape,
                onClick = onClick
            )
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = ReportTextPrimary,
            style = TextStyle(
                fontSize = 16.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 24.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        ReasonSelectionCheck(checked = selected)
    }
}

@Composable
private fun ReasonSelectionCheck(checked: Boolean) {
    // Delegates to the shared ReportSelectionCheck, so this screen's tick mark draws the same way
    // as any other caller of it.
    ReportSelectionCheck(checked = checked)
}
