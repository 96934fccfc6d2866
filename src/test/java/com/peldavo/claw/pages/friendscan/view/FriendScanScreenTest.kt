/*
 * Checks the QR scan page in two ways: it draws the scanner screen and reads its texts, and it
 * feeds raw payloads through resolveScanTarget and scanTargetRoute and then follows the resulting
 * route in a small NavHost. The routing test binds RouterManager to its own controller, so
 * RouterManager.navigate lands on one of three stub destinations. The test then compares each
 * destination's route pattern and string arguments. Payloads that resolve to no target must give a
 * null route.
 */
package com.peldavo.claw.pages.friendscan.view

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.navigation.NavHostController
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.storage.QrCodePayloadCodec
import com.peldavo.claw.common.ui.theme.AppTheme
import com.peldavo.claw.pages.drawScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A scanned QR payload opens add-friend (user code) or scan-login (login token). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FriendScanScreenTest {
    /**
     * Order 0 wraps order 1, so this rule is set up before the compose rule creates any content.
     */
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Assigned inside setContent and only read by open() after the content exists.
     */
    private lateinit var nav: NavHostController

    @Test
    fun scannerRendersItsPermissionHintAndActions() {
        // Android starts ML Kit through MlKitInitProvider (declared in the manifest); Robolectric
        // creates no providers, so the test starts it the same way.
        MlKitContext.initializeIfNeeded(ApplicationProvider.getApplicationContext())
        compose.setContent { AppTheme { FriendScanScreen(returnTo = "pages/contacts") } }
        // The texts are checked with containsAll, so other texts on screen don't fail the test;
        // the message prints the whole list when it does fail.
        val texts = compose.drawScreen("friend-scan.png")
        assertTrue(texts.toString(), texts.containsAll(listOf("需要相机权限才能扫描二维码", "开启相机权限", "我的二维码", "将二维码放入框内，即可自动扫描")))
    }

    @Test
    fun payloadsOpenTheirRegisteredRoutes() {
        compose.setContent {
            nav = rememberNavController()
            // Binding before the NavHost is built makes every RouterManager.navigate in open() act
            // on this controller.
            RouterManager.bind(nav)
            AppTheme {
                // The stubs only show a label; the test reads the back stack, never the screen.
                NavHost(nav, startDestination = "pages/friend/scan?returnTo={returnTo}") {
                    composable("pages/friend/scan?returnTo={returnTo}") { Text("scan") }
                    composable("pages/friend/add?keyword={keyword}&source={source}") { Text("friend-add") }
                    composable("pages/scan-login?qrToken={qrToken}") { Text("scan-login") }
                }
            }
        }
        // Resolves the payload, navigates on the UI thread, waits for idle, then returns the
        // current entry's route pattern and each argument read as a string. The !! makes a payload
        // that resolves to no route fail right here.
        fun open(payload: String): Pair<String, Map<String, String?>> {
            val route = scanTargetRoute(resolveScanTarget(payload))!!
            compose.runOnUiThread { RouterManager.navigate(route) }
            // Lets the NavHost finish the transition before the back stack is read.
            compose.waitForIdle()
            val entry = nav.currentBackStackEntry!!
            val args = entry.arguments!!
            // The route is the pattern with placeholders, not the filled-in path, so callers check
            // it with startsWith.
            return entry.destination.route!! to args.keySet().associateWith { args.getString(it) }
        }
        // A user QR carries the bare user code (buildUserPayload); prefixed and linked forms too.
        val myQr = QrCodePayloadCodec.buildUserPayload("user_13800000000")
        // Each pair is a payload and the user code expected as keyword. For example, the link form
        // must yield "abc" with its query dropped. Source must be "qrcode" for every form.
        for ((payload, code) in listOf(myQr to "user_13800000000", "UNICLAW:USER:u42" to "u42", "https://claw.test/user/abc?from=qr" to "abc")) {
            val (route, args) = open(payload)
            assertTrue(route.startsWith("pages/friend/add"))
            assertEquals(code, args["keyword"])
            assertEquals("qrcode", args["source"])
        }
        // A bare token with no prefix, link or JSON must still reach scan-login unchanged.
        val bareToken = "0123456789abcdefghijKLMNOP"
        for ((payload, token) in listOf("https://claw.test/qrlogin/T-1?from=pc" to "T-1", """{"qrToken":"T2"}""" to "T2", bareToken to bareToken)) {
            val (route, args) = open(payload)
            assertTrue(route.startsWith("pages/scan-login"))
            assertEquals(token, args["qrToken"])
        }
        // Neither free text nor whitespace alone may produce a route.
        assertNull(scanTargetRoute(resolveScanTarget("not a code at all")))
        assertNull(scanTargetRoute(resolveScanTarget("   ")))
    }
}
