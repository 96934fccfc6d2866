package com.gartalix.sdk.acanalyticssdk.api

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.gartalix.sdk.acanalyticssdk.ref.RefDigManager
import com.peldavo.claw.stubs.AnalyticsCollectorStandInServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ACAnalyticsAgentTest {

    /** Init, then setEvent; the event joins the ref path and is POSTed to the report host. */
    @Test
    fun setEventIsRecordedAndUploadedToReportHost() {
        // Port 0 lets the system pick a free port, which is read back from server.port.
        val server = AnalyticsCollectorStandInServer(0).start()
        try {
            val config = ACAnalyticsConfigVO().setAppId("j67").setAppkey("k67").setAppVersion("1.0")
            config.reportHost = "127.0.0.1:${server.port}/report"
            ACAnalyticsAgent.init(config, ApplicationProvider.getApplicationContext<Application>())

            val refDig = RefDigManager.getInstance()
            refDig.onPageResumed("j67_home")
            ACAnalyticsAgent.setEvent("j67_send", "click", mapOf("resourceId" to "r1"))
            // The page view from onPageResumed opened the page; the click event joins it.
            assertEquals(
                listOf("auto_pv@j67_home", "j67_send@j67_home"),
                refDig.getRefPath(true).takeLast(2).map { "${it.eventId}@${it.pageId}" }
            )

            // Waits up to 20 000 ms and skips earlier uploads whose body lacks the click event.
            val report = server.awaitReport(20_000) { it.body.contains("j67_send") }
            assertTrue("no upload reached the report host", report != null)
            val events = JSONObject(report!!.body).getJSONArray("appEventLogs")
            // single fails if the batch holds the click zero times or more than once.
            val sent = (0 until events.length()).map { events.getJSONObject(it) }.single { it.optString("eventId") == "j67_send" }
            assertEquals("j67_home", sent.optString("pageId"))
            assertEquals("j67", report.appId)
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop()
        }
    }
}
