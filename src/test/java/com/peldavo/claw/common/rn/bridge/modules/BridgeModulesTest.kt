/*
 * Asserts the storage and router bridge modules through real PromiseImpl objects. Storage keys
 * with the claw_ prefix read and write AuthState, an unprefixed key keeps its own value, and unset
 * keys read as an empty string. The router turns page names plus JSON params into the app's route
 * patterns, and malformed JSON is checked too. Navigation is posted to the main looper, so each
 * test idles it before reading the back stack.
 */
package com.peldavo.claw.common.rn.bridge.modules

import android.os.Looper
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.features.auth.AuthState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A NavHostController with a few of the app's routes, bound to RouterManager as MainActivity binds its own. */
internal fun boundNavController() = NavHostController(RuntimeEnvironment.getApplication()).apply {
    // ComposeNavigator has to be registered before the graph is set, because composable
    // destinations need it.
    navigatorProvider.addNavigator(ComposeNavigator())
    graph = createGraph(startDestination = "pages/conversationlist") {
        composable("pages/conversationlist") {}
        // These patterns must match the routes the router module builds; a page whose route is
        // missing from this graph cannot be navigated to here.
        composable("pages/chat/{conversationId}/{conversationType}/{conversationTitle}?rawConversationId={rawConversationId}") {}
        composable("pages/friend/add?keyword={keyword}&source={source}") {}
    }
    RouterManager.bind(this)
}

@RunWith(RobolectricTestRunner::class)
class BridgeModulesTest {
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())

    /** Calls a promise method as JS does and returns what it resolved. */
    private fun resolved(call: (PromiseImpl) -> Unit): Any? {
        // The sentinel is left in place if resolve never runs, so a missing resolve fails the
        // equality checks, while a rejection throws at once.
        var value: Any? = "unresolved"
        call(PromiseImpl({ value = it.firstOrNull() }, { error("rejected: ${it.toList()}") }))
        return value
    }

    @Test
    fun storageModuleReadsAndWritesTheNativeSession() {
        val storage = RNStorageModule(context)
        AuthState.saveSession("token-1", "user_1", "sig-1")
        assertEquals("token-1", resolved { storage.getItem("claw_token", it) })
        // The key is trimmed before lookup, so the padded key still finds the session's user id.
        assertEquals("user_1", resolved { storage.getItem(" claw_user_id ", it) })

        resolved { storage.setItem("claw_user_sig", "sig-2", it) }
        resolved { storage.setItem("theme", "dark", it) }
        assertEquals("sig-2", AuthState.userSig())
        assertEquals("dark", resolved { storage.getItem("theme", it) })
        // A key that was never set resolves to an empty string, not null.
        assertEquals("", resolved { storage.getItem("claw_theme", it) })

        resolved { storage.removeItem("claw_token", it) }
        // Removing claw_token clears the whole session, not only the token.
        assertFalse(AuthState.hasSession())
        assertEquals("", resolved { storage.getItem("claw_token", it) })
    }

    @Test
    fun routerModuleMapsPageNamesToRoutesWithEncodedArguments() {
        val nav = boundNavController()
        val router = RNRouterModule(context)

        router.navigateNative("pages/chat", """{"conversationId":"g/1 &x","conversationType":"group"}""")
        shadowOf(Looper.getMainLooper()).idle()
        val chat = nav.currentBackStackEntry!!.arguments!!
        assertEquals("g/1 &x", chat.getString("conversationId"))
        // With no conversationTitle given, the id is used as the title; the type comes from
        // conversationType.
        assertEquals("g/1 &x", chat.getString("conversationTitle"))
        assertEquals("group", chat.getString("conversationType"))

        router.navigateNative("pages/friend/add", """{"keyword":"a?b=c"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("a?b=c", nav.currentBackStackEntry!!.arguments!!.getString("keyword"))
        // An unspecified source defaults to search, and the ? and = in the keyword survive the
        // query encoding.
        assertEquals("search", nav.currentBackStackEntry!!.arguments!!.getString("source"))

        router.navigateNative("pages/chat", "not json")
        shadowOf(Looper.getMainLooper()).idle()
        // After the call with unparseable params, the current destination is the start page, not
        // the friend page navigated to just before.
        assertEquals("pages/conversationlist", nav.currentDestination!!.route)
        // Unbinding leaves RouterManager without a reference to this test's controller.
        RouterManager.unbind(nav)
    }
}
