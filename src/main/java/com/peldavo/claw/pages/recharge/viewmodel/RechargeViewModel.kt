/*
 * Holds the recharge screen's date range, billing result and paged usage log state as Compose
 * state, and loads billing data through the API. updateDateRange normalizes the range and starts a
 * refresh, refresh reloads page one and replaces the logs, and loadMoreLogs fetches the next page
 * and merges it into the loaded logs without duplicates. A generation counter, bumped on each
 * range change, lets responses for an older range be dropped. The isRefreshing and
 * isLoadingMoreLogs flags stop a second request of the same kind from starting. hasMoreLogs only
 * becomes true after a successful load, so loading more has to wait for one.
 */
package com.peldavo.claw.pages.recharge.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.pages.recharge.api.RechargeApi
import com.peldavo.claw.pages.recharge.model.TokenBillingData
import com.peldavo.claw.pages.recharge.model.TokenStats
import com.peldavo.claw.pages.recharge.model.TokenUsageLog
import java.time.LocalDate
import java.util.ArrayList
import java.util.HashSet

class RechargeViewModel(
    private val api: RechargeApi = RechargeApi()
) : BaseViewModel() {

    /**
     * Captured once at construction, so the range is capped at this date even if the view model
     * outlives the day.
     */
    private val today = LocalDate.now()
    /**
     * The default range runs from the first of the current month to today.
     */
    private var rangeStartDateState by mutableStateOf(today.withDayOfMonth(1))
    private var rangeEndDateState by mutableStateOf(today)
    var rangeStartDate: LocalDate
        get() = rangeStartDateState
        private set(value) {
            rangeStartDateState = value
        }
    var rangeEndDate: LocalDate
        get() = rangeEndDateState
        private set(value) {
            rangeEndDateState = value
        }
    private var billingState by mutableStateOf<TokenBillingData?>(null)
    var billing: TokenBillingData?
        get() = billingState
        internal set(value) {
            billingState = value
        }
    val stats: TokenStats?
        get() = billing?.stats
    var isLoadingMoreLogs by mutableStateOf(false)
        internal set
    var hasMoreLogs by mutableStateOf(false)
        internal set
    var loadMoreFailed by mutableStateOf(false)
        internal set
    /**
     * After a success this becomes one past the larger of the reported and requested page, and at
     * least 2; for example, requesting page 3 when the response reports page 1 gives 4.
     */
    private var nextLogsPage = 1
    private var isRefreshing = false
    /**
     * Each request captures this value, and its callbacks return early if it has changed by the
     * time they run.
     */
    private var rangeGeneration = 0

    fun updateDateRange(startDate: LocalDate, endDate: LocalDate) {
        // An end after today becomes today, and a start after the end becomes the end; for
        // example, start 10th and end 5th gives the 5th to the 5th.
        val normalizedEndDate = endDate.coerceAtMost(today)
        val normalizedStartDate = startDate.coerceAtMost(normalizedEndDate)
        // Picking the same range again triggers no new request.
        if (normalizedStartDate == rangeStartDate && normalizedEndDate == rangeEndDate) return
        rangeStartDate = normalizedStartDate
        rangeEndDate = normalizedEndDate
        // Responses still running for the previous range are ignored when they arrive.
        rangeGeneration++
        isRefreshing = false
        // Together with the isRefreshing reset above, this lets the new refresh and later
        // loadMoreLogs calls start while older requests are still running.
        isLoadingMoreLogs = false
        refresh()
    }

    fun refresh() {
        // A call made while a refresh is already running is dropped, not queued.
        if (isRefreshing) return
        nextLogsPage = 1
        hasMoreLogs = false
        loadMoreFailed = false
        loadPage(page = 1, appendLogs = false, showLoading = true)
    }

    fun loadMoreLogs() {
        if (!hasMoreLogs || isLoadingMoreLogs || isRefreshing) return
        loadMoreFailed = false
        loadPage(page = nextLogsPage, appendLogs = true, showLoading = false)
    }

    private fun loadPage(page: Int, appendLogs: Boolean, showLoading: Boolean) {
        // Page values below 1 are requested as page 1.
        val requestedPage = page.coerceAtLeast(1)
        val generation = rangeGeneration
        if (appendLogs) {
            isLoadingMoreLogs = true
        } else {
            isRefreshing = true
        }
        launch(
            showLoading = showLoading,
            block = {
                api.getTokenBilling(
                    startDate = rangeStartDate,
                    endDate = rangeEndDate,
                    includeLogs = true,
                    logsPage = requestedPage,
                    logsPerPage = DEFAULT_LOGS_PER_PAGE
                )
            },
            onSuccess = { result ->
                if (generation != rangeGeneration) return@launch
                val mergedLogs = if (appendLogs) {
                    // An appended page goes after the current logs, and rows already loaded are
                    // dropped; a refresh replaces the logs with page one outright.
                    mergeLogs(
                        existing = billing?.logs.orEmpty(),
                        incoming = result.logs
                    )
                } else {
                    result.logs
                }
                billing = result.copy(logs = mergedLogs)
                hasMoreLogs = computeHasMoreLogs(
                    loadedLogsCount = mergedLogs.size,
                    lastPageSize = result.logs.size,
                    totalLogs = result.logsTotal,
                    logsPerPage = result.logsPerPage
                )
                nextLogsPage = (result.logsPage.coerceAtLeast(requestedPage) + 1).coerceAtLeast(2)
                loadMoreFailed = false
                if (appendLogs) {
                    isLoadingMoreLogs = false
                } else {
                    isRefreshing = false
                }
            },
            onError = {
                if (generation != rangeGeneration) return@launch
                if (appendLogs) {
                    isLoadingMoreLogs = false
                    // The loaded logs, hasMoreLogs and nextLogsPage stay as they were, so calling
                    // loadMoreLogs again retries the same page.
                    loadMoreFailed = true
                } else {
                    // A failed refresh leaves the previous billing in place.
                    isRefreshing = false
                }
            }
        )
    }

    // Uses the reported total when known, otherwise assumes more pages while the last page was full.
    internal fun computeHasMoreLogs(
        loadedLogsCount: Int,
        lastPageSize: Int,
        totalLogs: Int,
        logsPerPage: Int
    ): Boolean {
        val normalizedTotal = totalLogs.coerceAtLeast(0)
        // For example, a total of 45 with 40 loaded gives true, and 45 loaded gives false.
        if (normalizedTotal > 0) return loadedLogsCount < normalizedTotal
        // Without a total, a page counts as full only at 20 rows or more, or at the reported size
        // if that is larger; for example, 50 per page with a last page of 20 gives false.
        val pageSize = logsPerPage.coerceAtLeast(DEFAULT_LOGS_PER_PAGE)
        return lastPageSize >= pageSize && lastPageSize > 0
    }

    internal fun mergeLogs(
        existing: List<TokenUsageLog>,
        incoming: List<TokenUsageLog>
    ): List<TokenUsageLog> {
        // These two cases return a list unchanged, so duplicates inside that list are kept.
        if (existing.isEmpty()) return incoming
        if (incoming.isEmpty()) return existing
        val merged = ArrayList<TokenUsageLog>(existing.size + incoming.size)
        val seen = HashSet<String>(existing.size + incoming.size)
        // Existing rows go first, so for a repeated key the earlier row is kept and the original
        // order is preserved.
        existing.forEach { row ->
            val key = row.uniqueKey()
            if (seen.add(key)) merged.add(row)
        }
        incoming.forEach { row ->
            val key = row.uniqueKey()
            if (seen.add(key)) merged.add(row)
        }
        return merged
    }

    // Dedup key: the request id when present, otherwise a composite of the row's fields.
    private fun TokenUsageLog.uniqueKey(): String {
        val normalizedRequestId = requestId.trim()
        // The prefix keeps request-id keys apart from composite keys.
        if (normalizedRequestId.isNotBlank()) return "request:$normalizedRequestId"
        // Fields are trimmed and joined with '#', so rows that differ only in surrounding
        // whitespace share a key.
        return buildString {
            append(createdAt.trim())
            append('#')
            append(modelAlias.trim())
            append('#')
            append(totalTokens)
            append('#')
            append(quotaUsed)
        }
    }

    companion object {
        private const val DEFAULT_LOGS_PER_PAGE = 20
    }
}
