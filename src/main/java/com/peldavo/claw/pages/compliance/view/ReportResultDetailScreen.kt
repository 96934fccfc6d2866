/*
 * Shows the detail page for one report-result notification, fetched by id through the shared view
 * model and kept in local Compose state. Until a detail arrives, the page shows the title bar and
 * a placeholder message. Once it arrives, a status card sums up the outcome and a bordered card
 * lists the target, reason, status, remark and time. The card's icon, colour and fallback wording
 * all come from one keyword check over the result text and processed status, so they agree on pass
 * or fail.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.SystemNotificationItem
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.compliance.viewmodel.SystemNotificationsViewModel

@Composable
fun ReportResultDetailScreen(
    notificationId: String,
    viewModel: SystemNotificationsViewModel = viewModel()
) {
    // The state is remembered without a key, so it survives recompositions. When notificationId
    // changes, the earlier detail stays on screen until the new callback assigns a fresh value.
    var item by remember { mutableStateOf<SystemNotificationItem?>(null) }

    // Keyed on notificationId, so the load runs once per id and not on every recomposition. The
    // item changes only when the view model calls back.
    LaunchedEffect(notificationId) {
        viewModel.loadNotificationDetail(notificationId) { detail ->
            item = detail
        }
    }

    PageWrapper(viewModel) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
        ) {
            GroupStylePageTopBar(stringResource(R.string.pages_report_result_detail_title))

            // Copied into a local val so Kotlin can smart-cast the delegated state property to
            // non-null after the check.
            val current = item
            if (current == null) {
                Text(
                    text = stringResource(R.string.pages_report_result_detail_empty),
                    modifier = Modifier.padding(horizontal = pageHorizontalPadding, vertical = 24.dp),
                    color = Color(0xFF848484),
                    style = TextStyle(
                        fontSize = getDpText(14),
                        fontWeight = FontWeight.W400,
                        lineHeight = getDpText(22),
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
                // Leaves the Column lambda early, so only the top bar and the placeholder text are
                // drawn.
                return@Column
            }

            StatusCard(item = current)

            // The padding before background and border acts as an outer margin. The padding after
            // the border insets the rows inside the card.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = pageHorizontalPadding, vertical = 10.dp)
                    .background(UniClawPageStyle.cardBackground, RoundedCornerShape(20.dp))
                    .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, RoundedCornerShape(20.dp))
                    .padding(14.dp)
            ) {
                DetailRow(
                    label = stringResource(R.string.pages_report_result_detail_target),
                    value = current.targetName
                )
                DetailRow(label = stringResource(R.string.pages_report_result_detail_reason), value = current.reason)
                DetailRow(
                    label = stringResource(R.string.pages_report_result_detail_process_status),
                    value = current.processedStatus
                )
                DetailRow(label = stringResource(R.string.pages_report_result_detail_process_remark), value = current.remark)
                // withDivider = false only drops the 10.dp bottom padding on the last row, because
                // DetailRow draws no divider line.
                DetailRow(
                    label = stringResource(R.string.pages_report_result_detail_process_time),
                    value = formatSystemNotificationTime(current.processedAt),
                    withDivider = false
                )
            }
        }
    }
}

@Composable
private fun StatusCard(item: SystemNotificationItem) {
    // The text and the pass flag are worked out separately. If resultText is non-blank but has no
    // keyword and processedStatus is blank, the card shows that text with the failure icon.
    val statusText = buildStatusText(item)
    val passed = isStatusPassed(item)
    val statusAccent = if (passed) Color(0xFF2EAE6D) else Color(0xFFF64141)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = pageHorizontalPadding, vertical = 16.dp)
            .background(UniClawPageStyle.cardBackground, RoundedCornerShape(20.dp))
            .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, RoundedCornerShape(20.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(statusAccent.copy(alpha = 0.16f), CircleShape)
                .border(0.5.dp, statusAccent.copy(alpha = 0.35f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = if (passed) "✓" else "!",
                color = statusAccent,
                style = TextStyle(
                    fontSize = getDpText(13),
                    fontWeight = FontWeight.W700,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }

        // weight(1f) gives the text column the width left after the 24.dp icon and the 10.dp
        // spacing.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.pages_report_result_detail_status),
                color = Color(0xFF717171),
                style = TextStyle(
                    fontSize = getDpText(13),
                    fontWeight = FontWeight.W400,
                    lineHeight = getDpText(20),
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
            Text(
                text = statusText,
                modifier = Modifier.padding(top = 2.dp),
                color = Color(0xFF191919),
                style = TextStyle(
                    fontSize = getDpText(15),
                    fontWeight = FontWeight.W600,
                    lineHeight = getDpText(22),
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
    }
}

/**
 * A non-blank resultText is shown as is. Only when it is blank does the text fall back to a
 * localized passed or rejected string. L10n.text is used because stringResource can only be called
 * from a composable.
 */
private fun buildStatusText(item: SystemNotificationItem): String {
    if (item.resultText.isNotBlank()) return item.resultText
    return if (isStatusPassed(item)) {
        L10n.text(R.string.pages_report_result_detail_status_passed)
    } else {
        L10n.text(R.string.pages_report_result_detail_status_rejected)
    }
}

// Rejection keywords take precedence over approval keywords; without either,
// any non-blank processed status counts as passed.
private fun isStatusPassed(item: SystemNotificationItem): Boolean {
    // The two fields are joined and ASCII spaces are removed, so a keyword split by spaces still
    // matches. For example, resultText "" and processedStatus "已处理" give "已处理", which returns
    // true.
    val source = "${item.resultText} ${item.processedStatus}".replace(" ", "")
    return when {
        // The negated forms must be checked before "通过". "未通过" contains "通过", so checking in the
        // other order would report it as passed. When both fields are blank, nothing matches and
        // the result is false.
        source.contains("未通过") -> false
        source.contains("不通过") -> false
        source.contains("失败") -> false
        source.contains("驳回") -> false
        source.contains("拒绝") -> false
        source.contains("通过") -> true
        source.contains("成功") -> true
        source.contains("已处理") -> true
        item.processedStatus.isNotBlank() -> true
        else -> false
    }
}

/**
 * DetailRow emits two bare Texts with no container of its own. It relies on the caller's Column to
 * stack the label above the value.
 */
@Composable
private fun DetailRow(label: String, value: String, withDivider: Boolean = true) {
    Text(
        text = label,
        color = Color(0xFF717171),
        style = TextStyle(
            fontSize = getDpText(13),
            fontWeight = FontWeight.W400,
            lineHeight = getDpText(20),
            platformStyle = PlatformTextStyle(includeFontPadding = false)
        )
    )
    // The value is shown unchanged. A blank value leaves an empty line under its label, while the
    // padding still holds the row spacing.
    Text(
        text = value,
        modifier = Modifier.padding(top = 2.dp, bottom = if (withDivider) 10.dp else 0.dp),
        color = Color(0xFF191919),
        style = TextStyle(
            fontSize = getDpText(14),
            fontWeight = FontWeight.W500,
            lineHeight = getDpText(22),
            platformStyle = PlatformTextStyle(includeFontPadding = false)
        )
    )
}
