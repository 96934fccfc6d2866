/*
 * Puts ReportReasonScreen and AccountCancelIntroScreen into a small NavHost that is bound to
 * RouterManager, so that the routes the screens navigate to land on empty stub destinations. Once
 * navigation ends, the back-stack entry's arguments and the current route can be checked. L10n is
 * initialized before each test so that the labels the tests find by text exist. Each screen is
 * drawn to an image before it is used.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.drawScreen
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.theme.AppTheme
import androidx.test.core.app.ApplicationProvider
import com.peldavo.claw.common.i18n.L10n
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Choosing report reasons and the account deletion notice through their screens and routes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComplianceScreensTest {
    /**
     * Order 0 makes this activity rule wrap the compose rule, which needs the activity to be
     * registered.
     */
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Assigned inside setContent, so it can be read only after the content has composed.
     */
    private lateinit var nav: NavHostController

    /**
     * Initializes the text tables before each test, because nodes are found by their Chinese
     * labels.
     */
    @Before
    fun texts() = L10n.init(ApplicationProvider.getApplicationContext())

    private fun host(start: String, screen: @androidx.compose.runtime.Composable () -> Unit) {
        compose.setContent {
            AppTheme {
                nav = rememberNavController()
                // Binding the router to this controller makes the screens' RouterManager calls
                // navigate inside this host.
                RouterManager.bind(nav)
                NavHost(nav, startDestination = start) {
                    composable(start) { screen() }
                    // The stub has the same pattern as the real evidence route, so its query
                    // arguments are parsed into the back-stack entry; the destination draws
                    // nothing.
                    composable("pages/chat/report/evidence?conversationId={conversationId}&conversationType={conversationType}&conversationTitle={conversationTitle}&reason={reason}") {}
                    composable("pages/account/cancel/verify") {}
                }
            }
        }
    }

    @Test
    fun chosenReasonsTravelToTheEvidenceStep() {
        // The title contains a space, which must survive the encoding into the route.
        host("pages/chat/report/reason") { ReportReasonScreen("group_7", "group", "周末 徒步") }
        // Next stays disabled until at least one reason is chosen.
        compose.onNodeWithText("下一步").assertIsNotEnabled()
        // The image shows the screen before any reason is chosen.
        draw("report-reason.png")
        compose.onNodeWithText("诈骗").performClick()
        compose.onNodeWithText("辱骂攻击").performClick()
        compose.onNodeWithText("下一步").performClick()
        compose.waitForIdle()
        val args = nav.currentBackStackEntry!!.arguments!!
        // The evidence route decodes each value once more, as ReportEvidenceRoute does.
        fun arg(name: String) = java.net.URLDecoder.decode(args.getString(name), "UTF-8")
        // Each argument is decoded by the helper above before it is compared.
        assertEquals("group_7", arg("conversationId"))
        // The space in the title comes back unchanged after decoding.
        assertEquals("周末 徒步", arg("conversationTitle"))
        // Reasons keep the list order, joined with "、", whatever the tap order.
        assertEquals("诈骗、辱骂攻击", arg("reason"))
    }

    @Test
    fun deletionNoticeMustBeAcknowledgedBeforeVerifying() {
        host("pages/account/cancel/intro") { AccountCancelIntroScreen() }
        draw("account-cancel-intro.png")
        // Next is disabled until the notice is acknowledged.
        compose.onNodeWithText("下一步").assertIsNotEnabled()
        compose.onNodeWithText("我已阅读并知晓以上内容").performClick()
        compose.onNodeWithText("下一步").performClick()
        compose.waitForIdle()
        // Landing on the verify stub proves that ticking the acknowledgement enabled Next.
        assertEquals("pages/account/cancel/verify", nav.currentDestination?.route)
    }

    /**
     * Waits for idle first, so the image shows the settled composition.
     */
    private fun draw(name: String) {
        compose.waitForIdle()
        drawScreen(name)
    }
}
