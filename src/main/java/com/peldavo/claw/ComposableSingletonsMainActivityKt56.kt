/*
 * Opens the code-verification screen from a back-stack entry and passes it five route arguments;
 * an absent string argument becomes an empty string, never null.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.login.view.VerifyCodeScreen
import java.net.URLDecoder

internal object ComposableSingletonsMainActivityKt56 {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val method = backStackEntry.arguments?.getString("method") ?: ""
        // Decoding reverses URL escapes, so "a%20b+c" becomes "a b c"; a malformed escape, such as
        // a trailing "%", throws IllegalArgumentException.
        val identifier = URLDecoder.decode(backStackEntry.arguments?.getString("identifier") ?: "", "UTF-8")
        val inviteCode = URLDecoder.decode(backStackEntry.arguments?.getString("inviteCode") ?: "", "UTF-8")
        val groupId = URLDecoder.decode(backStackEntry.arguments?.getString("groupId") ?: "", "UTF-8")
        // The 60 applies only when the entry has no arguments bundle; if just the key is missing,
        // Bundle.getInt yields 0.
        val cooldown = backStackEntry.arguments?.getInt("cooldown") ?: 60
        VerifyCodeScreen(
            method = method,
            identifier = identifier,
            inviteCode = inviteCode,
            groupId = groupId,
            cooldown = cooldown
        )
    }
}
