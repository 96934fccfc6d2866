package com.gartalix.sdk.acanalyticssdk.api

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.gartalix.sdk.acanalyticssdk.ref.RefDigManager
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ACAnalyticsAgentTest {

    /** J67: init, then setEvent; the event joins the ref path and is POSTed to the report host. */
    @Test
    fun setEventIsRecordedAndUploadedToReportHost() {
        val uploaded = CountDownLatch(1)
        var report = ""
        var appIdHeader: String? = null
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/report") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
            if (body.contains("j67_send")) {
                report = body
                appIdHeader = exchange.requestHeaders.getFirst("X-App-Id")
                uploaded.countDown()
            }
        }
        server.start()
        try {
            val config = ACAnalyticsConfigVO().setAppId("j67").setAppkey("k67").setAppVersion("1.0")
            config.reportHost = "127.0.0.1:${server.address.port}/report"
            ACAnalyticsAgent.init(config, ApplicationProvider.getApplicationContext<Application>())

            val refDig = RefDigManager.getInstance()
            refDig.onPageResumed("j67_home")
            ACAnalyticsAgent.setEvent("j67_send", "click", mapOf("resourceId" to "r1"))
            // The page view from onPageResumed opened the page; the click event joins it.
            assertEquals(
                listOf("auto_pv@j67_home", "j67_send@j67_home"),
                refDig.getRefPath(true).takeLast(2).map { "${it.eventId}@${it.pageId}" }
            )

            assertTrue("no upload reached the report host", uploaded.await(20, TimeUnit.SECONDS))
            val events = JSONObject(report).getJSONArray("appEventLogs")
            val sent = (0 until events.length()).map { events.getJSONObject(it) }.single { it.optString("eventId") == "j67_send" }
            assertEquals("j67_home", sent.optString("pageId"))
            assertEquals("j67", appIdHeader)
        } finally {
            server.stop(0)
        }
    }
}
