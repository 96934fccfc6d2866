package com.peldavo.claw.pages.agreement

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An agreement page loads the published document, and shows the copy shipped in the app when that fails. */
@RunWith(RobolectricTestRunner::class)
class AgreementScreenTest {
    /**
     * JUnit applies rules with a lower order outside those with a higher one, so this rule is in
     * place before the compose rule starts its ComponentActivity.
     */
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun setUp() = AppEnv.init(RuntimeEnvironment.getApplication())

    /**
     * Collects WebViews depth-first from the decor view, because WebViews are Android views that
     * the compose semantics tree does not expose; anything neither a WebView nor a ViewGroup
     * contributes nothing.
     */
    private fun webViews(view: View = compose.activity.window.decorView): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theShippedCopyStandsInForTheRemotePage() {
        compose.setContent { AgreementScreen(AgreementDocument.fromRouteValue("privacy")) }
        compose.onNodeWithText("隐私政策").assertExists()
        // single() fails if the screen shows no WebView or more than one before the error.
        val remote = webViews().single()
        assertTrue(shadowOf(remote).lastLoadedUrl.endsWith("/uniclaw-privacy-policy.html"))

        // The error callback is invoked on the UI thread, where the screen's reaction to it can
        // run.
        compose.runOnUiThread {
            shadowOf(remote).webViewClient.onReceivedError(remote, MainFrameRequest, ConnectionRefused)
        }
        compose.waitForIdle()
        // last() takes the WebView found last in the depth-first walk; the assertion expects that
        // one to hold the local copy.
        val local = webViews().last()
        assertEquals("file:///android_res/raw/agreement_privacy.html", shadowOf(local).lastLoadedUrl)
        val app = compose.activity.application
        assertEquals(R.raw.agreement_privacy, app.resources.getIdentifier("agreement_privacy", "raw", app.packageName))
        val html = app.resources.openRawResource(R.raw.agreement_privacy).bufferedReader().readText()
        assertTrue(html.contains("<h1>Claw 隐私政策</h1>"))
    }

    /**
     * A connection error with ERROR_CONNECT as its code, passed to onReceivedError.
     */
    private object ConnectionRefused : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription() = "connection refused"
    }

    /**
     * isForMainFrame returns true, so the failure is for the page itself and not for one of its
     * subresources.
     */
    private object MainFrameRequest : WebResourceRequest {
        override fun getUrl(): Uri = Uri.EMPTY
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
