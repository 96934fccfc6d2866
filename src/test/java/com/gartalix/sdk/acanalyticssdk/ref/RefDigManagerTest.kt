package com.gartalix.sdk.acanalyticssdk.ref

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.gartalix.sdk.acanalyticssdk.api.ACAnalyticsAgent
import com.gartalix.sdk.acanalyticssdk.api.ACAnalyticsConfigVO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefDigManagerTest {

    /** Resume/pause move the current page; the path grows forward and is cut back on return. */
    @Test
    fun pageResumeAndPauseTrackCurrentPageAndPath() {
        // The path grows only through the agent's auto_pv events; no report host, so nothing is sent.
        val config = ACAnalyticsConfigVO().setAppId("j68").setAppkey("k68").setAppVersion("1.0")
        ACAnalyticsAgent.init(config, ApplicationProvider.getApplicationContext<Application>())
        val refDig = RefDigManager.getInstance()
        fun tail(n: Int) = refDig.getRefPath().takeLast(n).map { it.pageId }

        refDig.onPageResumed("j68_list")
        refDig.onPagePaused("j68_list")
        refDig.onPageResumed("j68_detail")
        assertEquals("j68_detail", refDig.getCurrentPageId())
        assertEquals(listOf("j68_list", "j68_detail"), tail(2))
        assertEquals("j68_list", JSONObject(refDig.getPreviousRefJson()).getString("pageId"))

        // Going back cuts the path to the earlier entry instead of adding a new one.
        refDig.onPagePaused("j68_detail")
        refDig.onPageResumed("j68_list")
        assertEquals("j68_list", refDig.getCurrentPageId())
        assertEquals(listOf("j68_list"), tail(1))
        assertFalse(refDig.getRefPath().any { it.pageId == "j68_detail" })
    }

    /** A page that takes a new id (PageIdTracker.overridePageId, e.g. from RN) keeps its path entry under that id. */
    @Test
    fun overriddenPageIdRenamesPathTail() {
        val config = ACAnalyticsConfigVO().setAppId("j68").setAppkey("k68").setAppVersion("1.0")
        ACAnalyticsAgent.init(config, ApplicationProvider.getApplicationContext<Application>())
        val refDig = RefDigManager.getInstance()
        refDig.onPageResumed("j68_web")
        refDig.replaceCurrentPageId("j68_web", "j68_article")
        assertEquals("j68_article", refDig.getRefPath().last().pageId)
        assertFalse(refDig.getRefPath().any { it.pageId == "j68_web" })
    }
}
