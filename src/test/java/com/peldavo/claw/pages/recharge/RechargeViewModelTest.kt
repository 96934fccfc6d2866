/*
 * RechargeViewModel loads token usage for a date range from MockBackend. The test checks how
 * updateDateRange clamps its bounds. It also checks that billing has stats and a daily trend, and
 * that hasMoreLogs is true exactly when logsTotal exceeds the logs loaded. When more logs exist,
 * loadMoreLogs must append them without repeating any requestId.
 */
package com.peldavo.claw.pages.recharge

import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.pages.MockBackend.settle
import org.junit.Before
import com.peldavo.claw.pages.recharge.viewmodel.RechargeViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** Token usage for a date range, with its logs paged in. */
@RunWith(RobolectricTestRunner::class)
class RechargeViewModelTest {
    @Before fun start() = MockBackend.start()

    @Test
    fun usageForARangeIsLoadedAndItsLogsPageIn() {
        MockBackend.signIn("13800000056")
        val model = RechargeViewModel()
        val today = LocalDate.now()
        // A future end is clamped to today, and a start after the end is pulled back to it.
        model.updateDateRange(today.minusDays(29), today.plusDays(3))
        // Checked before settle, so today plus three days is clamped to today synchronously.
        assertEquals(today, model.rangeEndDate)
        settle()
        val billing = model.billing!!
        assertTrue(billing.stats.total > 0)
        assertTrue(billing.dailyTrend.isNotEmpty())
        // With 20 logs loaded of 35 in total, hasMoreLogs must be true; with 35 of 35, it must be
        // false.
        assertEquals(billing.logsTotal > billing.logs.size, model.hasMoreLogs)
        val firstPage = billing.logs.size
        // Paging is tested only when the mock reports more logs than the first page holds.
        if (model.hasMoreLogs) {
            model.loadMoreLogs()
            settle()
            val logs = model.billing!!.logs
            assertTrue(logs.size > firstPage)
            // Distinct requestIds show that no row of the first page was added again.
            assertEquals(logs.size, logs.map { it.requestId }.distinct().size)
        }
        // The start is tomorrow and the end is yesterday. The end needs no clamping, and the start
        // is pulled back to the end, so both must be equal.
        model.updateDateRange(today.plusDays(1), today.minusDays(1))
        assertEquals(model.rangeEndDate, model.rangeStartDate)
    }
}
