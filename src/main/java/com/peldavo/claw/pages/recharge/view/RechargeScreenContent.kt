/*
 * Lays out the recharge page as one lazy vertical list of four cards: the summary with the
 * selected date range, the daily trend, per-model usage and the usage logs. The billing snapshot
 * and log list come from the constructor, while the stats, dates and paging flags are read from
 * the view model. The two picker flags are only ever set to true here.
 */
package com.peldavo.claw.pages.recharge.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.recharge.model.TokenBillingData
import com.peldavo.claw.pages.recharge.model.TokenUsageLog
import com.peldavo.claw.pages.recharge.viewmodel.RechargeViewModel

internal class RechargeScreenContent(
  private val listState: LazyListState,
  private val viewModel: RechargeViewModel,
  private val showStartDatePicker: MutableState<Boolean>,
  private val showEndDatePicker: MutableState<Boolean>,
  private val billing: TokenBillingData?,
  private val logs: List<TokenUsageLog>,
) {
  /**
   * Declared as a BoxScope extension, so it must be called inside a Box, and the list fills that
   * box.
   */
  @Composable
  fun BoxScope.Content() {
    LazyColumn(
      modifier =
        Modifier.fillMaxSize()
          .padding(horizontal = pageHorizontalPadding, vertical = 16.dp),
      state = listState,
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      // Fixed string keys keep each card's item identity, including its remembered callbacks,
      // across recompositions.
      item(key = "summary") {
        TokenSummaryCard(
          stats = viewModel.stats,
          rangeStartDate = viewModel.rangeStartDate,
          rangeEndDate = viewModel.rangeEndDate,
          onPickStartDate = remember { { showStartDatePicker.value = true } },
          onPickEndDate = remember { { showEndDatePicker.value = true } },
        )
      }
      // When the billing snapshot is null, the trend and model cards still render, with empty
      // lists.
      item(key = "daily_trend") {
        DailyTrendCard(dailyTrend = billing?.dailyTrend ?: emptyList())
      }
      item(key = "model_usage") {
        ModelUsageCard(modelUsage = billing?.modelUsage ?: emptyList())
      }
      // The paging flags and the load-more call go straight to the view model. Only the log list
      // itself comes from the constructor.
      item(key = "logs") {
        UsageLogsCard(
          logs = logs,
          hasMore = viewModel.hasMoreLogs,
          isLoadingMore = viewModel.isLoadingMoreLogs,
          loadMoreFailed = viewModel.loadMoreFailed,
          onLoadMore = { viewModel.loadMoreLogs() },
        )
      }
    }
  }
}
