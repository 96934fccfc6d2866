/*
 * Shows token usage from RechargeViewModel: RechargeScreen calls refresh once, lays out the page
 * inside PageWrapper and the top-bar layout, and composes one of two date-picker dialogs when its
 * matching remembered Boolean flag is true. The four cards take already-loaded data and callbacks,
 * keep no remembered state of their own, and each wraps its content in RechargeCard with text
 * styled by rechargeTextStyle. Dates reach Material3's DatePicker as UTC-midnight epoch
 * milliseconds, and toLocalDate turns such millis back into a LocalDate. Token counts are
 * shortened for display by formatTokenAmount.
 */
package com.peldavo.claw.pages.recharge.view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.ui.GroupStyleTopBarPageLayout
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.pages.recharge.model.TokenDailyUsage
import com.peldavo.claw.pages.recharge.model.TokenModelUsage
import com.peldavo.claw.pages.recharge.model.TokenStats
import com.peldavo.claw.pages.recharge.model.TokenUsageLog
import com.peldavo.claw.pages.recharge.viewmodel.RechargeViewModel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale

/**
 * Token 用量页：区间汇总、每日趋势、按模型用量与分页的用量明细。没有充值或支付流程。
 */
@Composable
fun RechargeScreen(viewModel: RechargeViewModel = viewModel()) {
    // Remembered at screen level so the scroll position outlives recompositions of the content,
    // which receives it as its first argument.
    val listState = rememberLazyListState()
    // Separate flags for the start and end dialogs; this composable only reads them, and the flag
    // objects themselves are handed to the content and to the dialog callbacks.
    val showStartDatePicker = remember { mutableStateOf(false) }
    val showEndDatePicker = remember { mutableStateOf(false) }

    // Keyed on Unit, so refresh runs when the screen enters composition and not on later
    // recompositions; it runs again only if the screen leaves and re-enters composition.
    LaunchedEffect(Unit) {
        viewModel.refresh()
    }

    PageWrapper(viewModel) {
        GroupStyleTopBarPageLayout(
            title = stringResource(R.string.pages_recharge_title),
            onBackClick = RechargeBackAction,
        ) {
            // Read once per composition and passed both whole and as its log list; a null billing
            // gives an empty log list through orEmpty, never a null one.
            val billing = viewModel.billing
            // with makes the RechargeScreenContent instance the receiver, so its Content member is
            // composed inside this layout's content lambda.
            with(
                RechargeScreenContent(
                    listState,
                    viewModel,
                    showStartDatePicker,
                    showEndDatePicker,
                    billing,
                    billing?.logs.orEmpty(),
                )
            ) { Content() }
        }
        // The start dialog is seeded with the current range start, so confirming without touching
        // the picker hands back that same date as UTC millis.
        if (showStartDatePicker.value) {
            RechargeDatePickerDialog(
                title = stringResource(R.string.pages_recharge_start_date_picker_title),
                initialDate = viewModel.rangeStartDate,
                onDismiss = DismissStartDatePickerAction(showStartDatePicker),
                onDatePicked = StartDatePickerSelectedAction(viewModel, showStartDatePicker),
            )
        }
        // Same shape as the start dialog but seeded with rangeEndDate, and its dismiss and pick
        // actions receive the end-date flag.
        if (showEndDatePicker.value) {
            RechargeDatePickerDialog(
                title = stringResource(R.string.pages_recharge_end_date_picker_title),
                initialDate = viewModel.rangeEndDate,
                onDismiss = HideEndDatePickerAction(showEndDatePicker),
                onDatePicked = EndDatePickedAction(viewModel, showEndDatePicker),
            )
        }
    }
}

/**
 * The picker works in UTC midnight milliseconds, so the date is read back in UTC.
 */
internal fun Long.toLocalDate(): LocalDate = Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()

/**
 * The opt-in is needed because DatePicker, DatePickerDialog and rememberDatePickerState are
 * experimental Material3 APIs. The dialog has no state to hide itself, so it stays up until the
 * caller's flag turns false.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RechargeDatePickerDialog(
    title: String,
    initialDate: LocalDate,
    onDismiss: () -> Unit,
    onDatePicked: (Long) -> Unit,
) {
    // The seed is the date's UTC midnight; for example the day after the epoch gives 86_400_000
    // ms. The state is remembered, so the seed applies when the dialog first composes, and each
    // reopening starts fresh because the dialog leaves composition while its flag is false.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initialDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    )
    // Back or an outside tap calls onDismiss, and the confirm lambda falls back to onDismiss
    // through the elvis when selectedDateMillis is null, so a confirm with no selection acts like
    // cancel.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { state.selectedDateMillis?.let(onDatePicked) ?: onDismiss() }) {
                Text(stringResource(R.string.common_action_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_action_cancel))
            }
        },
    ) {
        DatePicker(state = state, title = { Text(title, modifier = Modifier.padding(16.dp)) })
    }
}

/**
 * The date pills show the given range and only forward taps through onPickStartDate and
 * onPickEndDate; a new range must come back in through the parameters.
 */
@Composable
internal fun TokenSummaryCard(
    stats: TokenStats?,
    rangeStartDate: LocalDate,
    rangeEndDate: LocalDate,
    onPickStartDate: () -> Unit,
    onPickEndDate: () -> Unit,
) {
    // A null stats renders a default TokenStats(), so the card still lays out with that class's
    // defaults and does not vanish.
    val current = stats ?: TokenStats()
    RechargeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.pages_recharge_time_filter),
                modifier = Modifier.weight(1f),
                color = UniClawDesignSpec.Colors.textPrimary,
                style = rechargeTextStyle(14, FontWeight.W500),
            )
            DateRangePill(date = rangeStartDate, onClick = onPickStartDate)
            Text(
                text = "-",
                modifier = Modifier.padding(horizontal = 6.dp),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = rechargeTextStyle(14, FontWeight.W400),
            )
            DateRangePill(date = rangeEndDate, onClick = onPickEndDate)
        }
        // Headline figure, shortened by formatTokenAmount, so 12_345 shows as 12.3K.
        Text(
            text = formatTokenAmount(current.total),
            modifier = Modifier.padding(top = 16.dp),
            color = UniClawDesignSpec.Colors.textInk,
            style = rechargeTextStyle(28, FontWeight.W600),
        )
        Text(
            text = stringResource(R.string.pages_recharge_total_token_consumption),
            color = UniClawDesignSpec.Colors.textSecondary,
            style = rechargeTextStyle(12, FontWeight.W400),
        )
        // Each SummaryMetric takes weight 1f in its Row, so the three metrics split the width into
        // equal thirds.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
            SummaryMetric(stringResource(R.string.pages_recharge_quota_total), formatTokenAmount(current.quotaTotal))
            SummaryMetric(stringResource(R.string.pages_recharge_quota_used), formatTokenAmount(current.quotaUsed))
            SummaryMetric(stringResource(R.string.pages_recharge_quota_remaining), formatTokenAmount(current.quotaRemaining))
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
            SummaryMetric(stringResource(R.string.pages_recharge_today_tokens), formatTokenAmount(current.todayTokens))
            // The request count is printed as a plain number, without the K, M or B shortening
            // used for the token figures.
            SummaryMetric(stringResource(R.string.pages_recharge_request_count), current.requestCount.toString())
            SummaryMetric(stringResource(R.string.pages_recharge_daily_avg), formatTokenAmount(current.dailyAvg))
        }
        // A blank peakDay shows as "--", so the label never ends with an empty value.
        Text(
            text = "${stringResource(R.string.pages_recharge_peak_day)} ${current.peakDay.ifBlank { "--" }}",
            modifier = Modifier.padding(top = 12.dp),
            color = UniClawDesignSpec.Colors.textSecondary,
            style = rechargeTextStyle(12, FontWeight.W400),
        )
    }
}

/**
 * Bars keep the list's order, so the caller's order is the chart's order; only the first and last
 * entries' date strings are printed under it, as given.
 */
@Composable
internal fun DailyTrendCard(dailyTrend: List<TokenDailyUsage>) {
    RechargeCard {
        CardTitle(stringResource(R.string.pages_recharge_daily_trend_title))
        // The empty check must come before maxOf, first and last, which throw on an empty list,
        // and before the width is divided by the list size.
        if (dailyTrend.isEmpty()) {
            EmptyHint(stringResource(R.string.pages_recharge_daily_trend_empty))
            return@RechargeCard
        }
        Text(
            text = stringResource(R.string.pages_recharge_daily_trend_tokens_legend),
            modifier = Modifier.padding(top = 4.dp),
            color = UniClawDesignSpec.Colors.brandBlue,
            style = rechargeTextStyle(12, FontWeight.W400),
        )
        // One bar a day, scaled to the busiest day.
        val maxTokens = dailyTrend.maxOf { it.totalTokens }.coerceAtLeast(1L)
        val barColor = UniClawDesignSpec.Colors.brandBlue
        Canvas(modifier = Modifier.fillMaxWidth().height(120.dp).padding(top = 12.dp)) {
            // Each day gets an equal slot and its bar fills the middle 60 percent. Example: a
            // width of 300 px with 5 days gives 60 px slots and 36 px bars, each offset 12 px into
            // its slot. maxTokens is at least 1, so the division stays defined when every day is
            // zero or negative.
            val slot = size.width / dailyTrend.size
            val barWidth = slot * 0.6f
            dailyTrend.forEachIndexed { index, day ->
                val barHeight = size.height * day.totalTokens.coerceAtLeast(0L) / maxTokens
                drawRect(
                    color = barColor,
                    topLeft = Offset(index * slot + (slot - barWidth) / 2f, size.height - barHeight),
                    size = Size(barWidth, barHeight),
                )
            }
        }
        // With a single day, first and last are the same entry, so its date appears at both ends.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
            Text(
                text = dailyTrend.first().date,
                modifier = Modifier.weight(1f),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = rechargeTextStyle(11, FontWeight.W400),
            )
            Text(
                text = dailyTrend.last().date,
                color = UniClawDesignSpec.Colors.textSecondary,
                style = rechargeTextStyle(11, FontWeight.W400),
            )
        }
    }
}

/**
 * sortedWith returns a new sorted list, so the caller's list keeps its order.
 */
@Composable
internal fun ModelUsageCard(modelUsage: List<TokenModelUsage>) {
    RechargeCard {
        CardTitle(stringResource(R.string.pages_recharge_model_usage_title))
        if (modelUsage.isEmpty()) {
            EmptyHint(stringResource(R.string.pages_recharge_model_usage_empty))
            return@RechargeCard
        }
        // The largest quota use comes first.
        modelUsage.sortedWith(ModelUsageQuotaComparator()).forEach { usage ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the alias whatever width the two amounts leave, and a long alias
                // is cut to one line with an ellipsis.
                Text(
                    text = usage.modelAlias,
                    modifier = Modifier.weight(1f),
                    color = UniClawDesignSpec.Colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = rechargeTextStyle(14, FontWeight.W500),
                )
                Text(
                    text = stringResource(
                        R.string.pages_recharge_model_usage_token_amount_format,
                        formatTokenAmount(usage.totalTokens),
                    ),
                    color = UniClawDesignSpec.Colors.textSecondary,
                    style = rechargeTextStyle(12, FontWeight.W400),
                )
                // quotaUsed goes into the format string as it is, unlike totalTokens, which is
                // shortened first.
                Text(
                    text = stringResource(R.string.pages_recharge_model_usage_quota_format, usage.quotaUsed),
                    modifier = Modifier.padding(start = 10.dp),
                    color = UniClawDesignSpec.Colors.textPrimary,
                    style = rechargeTextStyle(12, FontWeight.W500),
                )
            }
        }
    }
}

/**
 * Every log in the list is composed at once inside this card's Column; more rows arrive only
 * through the footer's onLoadMore, and the three flags choose that footer.
 */
@Composable
internal fun UsageLogsCard(
    logs: List<TokenUsageLog>,
    hasMore: Boolean,
    isLoadingMore: Boolean,
    loadMoreFailed: Boolean,
    onLoadMore: () -> Unit,
) {
    RechargeCard {
        CardTitle(stringResource(R.string.pages_recharge_logs_title))
        // The return comes before the footer, so an empty list shows no footer either and hasMore
        // has no visible effect until a log exists.
        if (logs.isEmpty()) {
            EmptyHint(stringResource(R.string.pages_recharge_logs_empty))
            return@RechargeCard
        }
        logs.forEachIndexed { index, log ->
            if (index > 0) {
                HorizontalDivider(
                    thickness = UniClawPageStyle.hairlineThickness,
                    color = UniClawPageStyle.cardItemDivider,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // Falls back to agentName when modelAlias is blank.
                    Text(
                        text = log.modelAlias.ifBlank { log.agentName },
                        color = UniClawDesignSpec.Colors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = rechargeTextStyle(14, FontWeight.W500),
                    )
                    Text(
                        text = log.createdAt,
                        modifier = Modifier.padding(top = 2.dp),
                        color = UniClawDesignSpec.Colors.textSecondary,
                        style = rechargeTextStyle(12, FontWeight.W400),
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = stringResource(R.string.pages_recharge_logs_tokens_format, formatTokenAmount(log.totalTokens)),
                        color = UniClawDesignSpec.Colors.textPrimary,
                        style = rechargeTextStyle(13, FontWeight.W500),
                    )
                    Text(
                        text = stringResource(R.string.pages_recharge_logs_quota_format, log.quotaUsed),
                        modifier = Modifier.padding(top = 2.dp),
                        color = UniClawDesignSpec.Colors.textSecondary,
                        style = rechargeTextStyle(12, FontWeight.W400),
                    )
                }
            }
        }
        // Loading shows a plain line; a failed or available next page is a tappable line.
        val footer = when {
            // Order matters: loading wins over a failure and a failure over hasMore, so with
            // isLoadingMore and loadMoreFailed both true the plain loading line is shown.
            isLoadingMore -> stringResource(R.string.pages_recharge_logs_loading_more)
            loadMoreFailed -> stringResource(R.string.pages_recharge_logs_load_more_retry)
            hasMore -> stringResource(R.string.pages_recharge_logs_load_more_hint)
            else -> ""
        }
        // The empty string from else means no footer at all, which covers the case of no further
        // page and no error.
        if (footer.isNotEmpty()) {
            // Only the loading line is untappable, so retry and load-more lines call onLoadMore,
            // while a tap during loading cannot start another call from here.
            val tappable = !isLoadingMore
            Text(
                text = footer,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .then(if (tappable) Modifier.uniclawClickable(onClick = onLoadMore) else Modifier)
                    .padding(vertical = 8.dp),
                color = if (tappable) UniClawDesignSpec.Colors.textLink else UniClawDesignSpec.Colors.textSecondary,
                style = rechargeTextStyle(13, FontWeight.W400),
            )
        }
    }
}

/**
 * The content lambda has no ColumnScope receiver, yet its children still stack vertically because
 * it runs inside this Column. Fill and border share defaultCardShape so they match, and the
 * padding comes last so it insets the content, not the border.
 */
@Composable
private fun RechargeCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(UniClawPageStyle.cardBackground, UniClawPageStyle.defaultCardShape)
            .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, UniClawPageStyle.defaultCardShape)
            .padding(16.dp),
    ) {
        content()
    }
}

@Composable
private fun CardTitle(text: String) {
    Text(
        text = text,
        color = UniClawDesignSpec.Colors.textInk,
        style = rechargeTextStyle(16, FontWeight.W600),
    )
}

@Composable
private fun EmptyHint(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(vertical = 16.dp),
        color = UniClawDesignSpec.Colors.textSecondary,
        style = rechargeTextStyle(13, FontWeight.W400),
    )
}

/**
 * Declared on RowScope so it can use weight, which means it can only be called inside a Row.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.SummaryMetric(label: String, value: String) {
    Column(modifier = Modifier.weight(1f)) {
        Text(
            text = value,
            color = UniClawDesignSpec.Colors.textPrimary,
            style = rechargeTextStyle(16, FontWeight.W600),
        )
        Text(
            text = label,
            color = UniClawDesignSpec.Colors.textSecondary,
            style = rechargeTextStyle(12, FontWeight.W400),
        )
    }
}

/**
 * LocalDate.toString gives the ISO year-month-day form, not a localized one. uniclawClickable gets
 * the same shape as the background.
 */
@Composable
private fun DateRangePill(date: LocalDate, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .background(UniClawDesignSpec.Colors.bgSecondary, shape)
            .uniclawClickable(shape = shape, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = date.toString(),
            color = UniClawDesignSpec.Colors.textPrimary,
            style = rechargeTextStyle(13, FontWeight.W400),
        )
        Spacer(Modifier.size(4.dp))
        Canvas(modifier = Modifier.size(14.dp), onDraw = DateRangePillLineDrawer)
    }
}

/**
 * includeFontPadding = false drops Android's extra font padding, so text boxes hug the glyphs and
 * the explicit paddings set the spacing.
 */
private fun rechargeTextStyle(size: Int, weight: FontWeight) = TextStyle(
    fontSize = size.dpText,
    fontWeight = weight,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * Below 1,000 the plain count; then K, M or B with one decimal, e.g. 1_500 gives "1.5K". Each
 * threshold sits where the lower unit would print 1000.0, so 999_999 gives "1.0M".
 */
private fun formatTokenAmount(value: Long): String = when {
    // Example: 999_949_999 stays in M as 999.9M, while 999_950_000 prints 1.0B. Negative values
    // fail every check and print as plain numbers, however large.
    value >= 999_950_000L -> String.format(Locale.US, "%.1fB", value / 1_000_000_000.0)
    value >= 999_950L -> String.format(Locale.US, "%.1fM", value / 1_000_000.0)
    // Example: 1_000 prints 1.0K and 999_949 prints 999.9K.
    value >= 1_000L -> String.format(Locale.US, "%.1fK", value / 1_000.0)
    else -> value.toString()
}
