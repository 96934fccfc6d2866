package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.profilesettings.view.EditNicknameScreen

// ── 修改昵称页 ────────────────────────────────────────────────────────────
val editNicknameDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    EditNicknameScreen()
}
