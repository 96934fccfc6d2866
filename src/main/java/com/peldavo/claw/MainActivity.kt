package com.peldavo.claw

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.peldavo.claw.common.i18n.LanguageManager
import com.peldavo.claw.common.network.im.push.IMPushClickRouteStore
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.features.groupinvite.GroupInviteDeepLink
import com.peldavo.claw.features.invite.InviteRegistrationDeepLink

class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context?) {
        // Wraps the context so resources follow the language chosen in LanguageManager. A null
        // context is passed on unchanged.
        super.attachBaseContext(newBase?.let(LanguageManager::wrapContext) ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pending invite and push-route data are captured from the launch intent before routing is
        // bound and the UI is built.
        GroupInviteDeepLink.captureFromIntent(intent)
        InviteRegistrationDeepLink.captureFromIntent(intent)
        IMPushClickRouteStore.captureFromIntent(intent)
        RouterManager.bindHostActivity(this)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        setContent {
            App()
        }
        // Shows the invite dialog only when the current route is a top-level tab. Otherwise it
        // returns false and nothing is shown.
        showPendingGroupInviteDialogOnHomeIfPossible()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent see this one.
        setIntent(intent)
        val hasGroupInvite = GroupInviteDeepLink.captureFromIntent(intent)
        InviteRegistrationDeepLink.captureFromIntent(intent)
        IMPushClickRouteStore.captureFromIntent(intent)
        // Acts only when this intent carried a group invite that is still pending. Without a
        // session, the user is sent to login first.
        if (hasGroupInvite && AuthState.pendingGroupInvite() != null) {
            if (AuthState.hasSession()) {
                showPendingGroupInviteDialogOnHomeIfPossible()
            } else {
                RouterManager.navigate("pages/login")
            }
        }
    }

    private fun showPendingGroupInviteDialogOnHomeIfPossible(): Boolean {
        if (!RouterManager.isTopLevelTabRoute(RouterManager.currentRoute())) return false
        return GroupInviteDeepLink.showPendingInviteDialogIfPossible()
    }

    override fun onDestroy() {
        // Unbinds before super so the router drops this activity while it is being destroyed.
        RouterManager.unbindHostActivity(this)
        super.onDestroy()
    }
}
