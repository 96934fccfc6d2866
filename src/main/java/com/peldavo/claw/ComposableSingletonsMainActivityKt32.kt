package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.profilesettings.view.BindPhoneScreen

// ── 绑定手机号页（fromLogin 为 "1" 时表示从登录流程进入）──
val bindPhoneDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val fromLogin = backStackEntry.arguments?.getString("fromLogin") ?: ""
    BindPhoneScreen(fromLogin == "1")
}
