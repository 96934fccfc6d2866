package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.login.view.LoginScreen

// ── 登录页 ────────────────────────────────────────────────────────────────────
val loginDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    LoginScreen()
}
