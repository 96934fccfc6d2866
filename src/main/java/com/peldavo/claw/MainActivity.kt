/*
 * Hosts the whole Compose app in one activity and decides how launch intents, push taps and back
 * presses move the user between screens. MainActivity captures group-invite, invite-registration
 * and push-route data from every launch or new intent into shared stores, binds itself to
 * RouterManager and composes App; ClawApp builds the NavHost, binds its controller to
 * RouterManager and runs the app-wide effects. Pending push routes flow from IMPushClickRouteStore
 * through navigateByPushRoute, which refuses them while splash, login or setup screens are
 * current; a refused route is requeued and retried on the next route change. File-level volatile
 * fields hold the lobster status poll's in-flight flag and last start time, shared by every caller
 * of that poll.
 */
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
import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.peldavo.claw.R
import com.peldavo.claw.common.base.GlobalLoadingState
import com.peldavo.claw.common.input.GlobalTextInputRecoveryEffect
import com.peldavo.claw.common.lifecycle.LifecycleStartedPollingEffect
import com.peldavo.claw.common.lifecycle.TrackScreenLifecycle
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.permission.NotificationPermissionHelper
import com.peldavo.claw.common.permission.RuntimePermissionDisclosureDialog
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.common.ui.LoadingView
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.features.auth.AuthSessionEvents
import com.peldavo.claw.pages.discover.view.ShareAgentScreen
import com.peldavo.claw.pages.discover.view.ShareTeamDetailScreen
import com.peldavo.claw.pages.friends.model.ContactsTabBadgeSync
import com.peldavo.claw.pages.groupinvite.view.GroupInviteDialogHost
import com.peldavo.claw.pages.tasks.api.TasksApi
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.CancellationException

class MainActivity : ComponentActivity() {
    /**
     * Passes the base context through LanguageManager.wrapContext before the activity uses it; a
     * null base is handed on unchanged as null.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let(LanguageManager::wrapContext) ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Deep-link and push data are captured from the launch intent before the router is bound
        // and content is set, so the first composition and the invite check at the end of onCreate
        // can already see them.
        GroupInviteDeepLink.captureFromIntent(intent)
        InviteRegistrationDeepLink.captureFromIntent(intent)
        IMPushClickRouteStore.captureFromIntent(intent)
        // Binds this activity as the router's host; onDestroy unbinds it, so the binding lasts for
        // this activity's lifetime.
        RouterManager.bindHostActivity(this)
        // Draws edge to edge: the window no longer fits the system bars, both bars are transparent
        // and their icons are set for light backgrounds, so screens have to handle insets
        // themselves.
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
        // Runs after setContent; the dialog is shown only if the router already reports a
        // top-level tab, otherwise the tab-route effect in ClawApp shows it later once a tab is
        // current and a session exists.
        showPendingGroupInviteDialogOnHomeIfPossible()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return this one rather than the
        // launch intent.
        setIntent(intent)
        // Only the group-invite capture result drives the branch below; the other two captures
        // just store their data for later use.
        val hasGroupInvite = GroupInviteDeepLink.captureFromIntent(intent)
        InviteRegistrationDeepLink.captureFromIntent(intent)
        IMPushClickRouteStore.captureFromIntent(intent)
        // An invite is acted on only when this intent carried one and AuthState holds it as
        // pending: with a session the dialog is tried at once, without one the user is sent to
        // login and the invite stays pending for after sign-in.
        if (hasGroupInvite && AuthState.pendingGroupInvite() != null) {
            if (AuthState.hasSession()) {
                showPendingGroupInviteDialogOnHomeIfPossible()
            } else {
                RouterManager.navigate("pages/login")
            }
        }
    }

    /**
     * Returns false without touching the invite when the router's current route is not a top-level
     * tab; otherwise returns whatever GroupInviteDeepLink reports.
     */
    private fun showPendingGroupInviteDialogOnHomeIfPossible(): Boolean {
        if (!RouterManager.isTopLevelTabRoute(RouterManager.currentRoute())) return false
        return GroupInviteDeepLink.showPendingInviteDialogIfPossible()
    }

    override fun onDestroy() {
        // Unbinds before super.onDestroy so the router drops this activity before it is torn down.
        RouterManager.unbindHostActivity(this)
        super.onDestroy()
    }
}

/** The app's root: the graph in the app theme (the body stands in MainActivityLambda12). */
@Composable
fun App() = MainActivityLambda12.lambda_12()

/**
 * Root composable under App. It starts the app-wide effects, owns the nav controller and back
 * handling, and declares every destination. It then stacks the loading overlay and the invite
 * dialog host above the graph. State kept here, such as the last home back press and the
 * disclosure visibility, lasts only as long as this composition.
 */
@Composable
fun ClawApp() {
    GlobalTextInputRecoveryEffect()
    // Badge refresh and lobster status polling start here at the root, so they do not depend on
    // which screen is shown.
    ContactsTabBadgeAutoRefreshEffect()
    LobsterClawStatusAutoPollEffect()
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is the declared route template, such as pages/chat/{conversationId}/..., not the
    // filled-in path; every route check below compares against templates.
    val currentRoute = backStackEntry?.destination?.route
    val context = LocalContext.current
    val activity = context as? Activity
    // Time of the last back press on the conversation list, zero until the first press.
    var lastHomeBackPressedAt by remember { mutableStateOf(0L) }
    var showNotificationPermissionDisclosure by remember { mutableStateOf(false) }

    // Enabled only when RouterManager says to block system back for the current route; once
    // enabled, routes not matched below simply swallow the press.
    BackHandler(enabled = RouterManager.shouldBlockSystemBack(currentRoute)) {
        // Routes the router marks for returning home jump to the conversation list tab instead of
        // popping the stack.
        if (RouterManager.shouldHandleBackToHome(currentRoute)) {
            RouterManager.navigateTopLevelTab("pages/conversationlist")
            return@BackHandler
        }

        when (currentRoute) {
            "pages/conversationlist" -> {
                // Double press to exit. For example, a first press at 10000 ms shows the toast and
                // records 10000. A second press at 11500 is 1500 ms later, which is under 2000, so
                // the activity finishes. A second press at 12500 would instead show the toast
                // again and restart the window.
                val now = System.currentTimeMillis()
                if (now - lastHomeBackPressedAt < 2000L) {
                    activity?.finish()
                } else {
                    lastHomeBackPressedAt = now
                    UniClawToast.show(context, context.getString(R.string.common_back_again_to_exit), 0)
                }
            }
            "pages/login" -> {
                // Back on the login screen closes the app instead of returning to earlier screens.
                activity?.finish()
            }
        }
    }

    // Binds the controller so RouterManager calls such as navigate reach this graph; the effect is
    // keyed on the controller, so a new controller causes an unbind and a rebind.
    DisposableEffect(navController) {
        RouterManager.bind(navController)
        onDispose {
            RouterManager.unbind(navController)
        }
    }

    // Collects session-expired events for the life of the composition and shows a plain alert with
    // a single dismiss button for each one.
    LaunchedEffect(Unit) {
        AuthSessionEvents.sessionExpired.collect {
            val hostActivity = context as? Activity
            // Skips the dialog when there is no activity or it is finishing, since an alert cannot
            // be shown on a closing window.
            if (hostActivity == null || hostActivity.isFinishing) return@collect
            android.app.AlertDialog.Builder(hostActivity)
                .setTitle("登录已失效")
                .setMessage("蓝虾登录状态已失效，请稍后重新授权。")
                .setNegativeButton("知道了") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }
    }

    // First drains any route captured before composition, then follows new push routes; a refused
    // route is put back so the currentRoute effect below can retry it.
    LaunchedEffect(navController) {
        val pending = IMPushClickRouteStore.consumePendingRoute()
        if (!pending.isNullOrBlank()) {
            // Before the graph has left its start destination the current route is null or
            // pages/splash, both refused by navigateByPushRoute, so a route taken here is normally
            // requeued.
            val navigated = navigateByPushRoute(
                route = pending,
                currentRoute = navController.currentDestination?.route,
                currentBackStackEntry = navController.currentBackStackEntry
            )
            if (!navigated) {
                IMPushClickRouteStore.requeuePendingRoute(pending)
            }
        }
        IMPushClickRouteStore.observeRoutes().collect {
            // The store also keeps the route pending; taking it here stops the effect below from opening it twice.
            val route = IMPushClickRouteStore.consumePendingRoute() ?: return@collect
            val navigated = navigateByPushRoute(
                route = route,
                currentRoute = navController.currentDestination?.route,
                currentBackStackEntry = navController.currentBackStackEntry
            )
            if (!navigated) {
                IMPushClickRouteStore.requeuePendingRoute(route)
            }
        }
    }

    // Retries a pending push route on every route change. For a cold start from a push, the route
    // is refused on pages/splash and requeued. It is then consumed and opened once the graph
    // reaches pages/conversationlist.
    LaunchedEffect(currentRoute) {
        // Skips while the graph has no destination, leaving any pending route in the store.
        if (currentRoute.isNullOrBlank()) return@LaunchedEffect
        val pending = IMPushClickRouteStore.consumePendingRoute()
        if (!pending.isNullOrBlank()) {
            // Uses the route and entry captured for this recomposition rather than reading them
            // from the controller again.
            val navigated = navigateByPushRoute(
                route = pending,
                currentRoute = currentRoute,
                currentBackStackEntry = backStackEntry
            )
            if (!navigated) {
                IMPushClickRouteStore.requeuePendingRoute(pending)
            }
        }
    }

    TrackScreenLifecycle(navController)

    // Global loading flag, collected with lifecycle awareness; while it is true a LoadingView
    // covers the graph.
    val isLoading by GlobalLoadingState.isLoading.collectAsStateWithLifecycle()

    // Used only to choose transitions; the effects below ask RouterManager.isTopLevelTabRoute
    // instead, so the list of tabs is kept in two places.
    val topLevelRoutes = setOf(
        "pages/conversationlist",
        "pages/contacts",
        "pages/discover",
        "pages/profile"
    )
    // Each time a tab becomes current and a session exists, tries to show a pending group invite,
    // covering invites captured before login or before the graph reached a tab.
    LaunchedEffect(currentRoute) {
        if (!RouterManager.isTopLevelTabRoute(currentRoute)) return@LaunchedEffect
        if (!AuthState.hasSession()) return@LaunchedEffect
        GroupInviteDeepLink.showPendingInviteDialogIfPossible()
    }
    // Checked once per route change. The notification disclosure is shown only on a tab, with a
    // session and an accepted privacy agreement, and only if it has never been shown before.
    LaunchedEffect(currentRoute) {
        // The dialog is already up, so there is nothing more to decide.
        if (showNotificationPermissionDisclosure) return@LaunchedEffect
        if (!RouterManager.isTopLevelTabRoute(currentRoute)) return@LaunchedEffect
        if (!AuthState.hasSession() || !AuthState.hasAcceptedPrivacyAgreement()) return@LaunchedEffect
        if (PreferenceManager.hasShownNotificationPermissionDisclosure()) return@LaunchedEffect
        // Only a permission that the helper reports as required and missing raises the flag;
        // otherwise it stays unset and is checked again on the next route change.
        if (NotificationPermissionHelper.isRequiredAndNotGranted(context)) {
            showNotificationPermissionDisclosure = true
        }
    }

    // Box children draw in order, so the loading view sits above the graph and the invite dialog
    // host above both.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // The graph starts at pages/splash. Each transition is chosen from the source and target route
    // templates, using the helper functions at the end of the file.
    NavHost(
        navController = navController,
        startDestination = "pages/splash",
        enterTransition = {
            val fromRoute = initialState.destination.route
            val toRoute = targetState.destination.route
            if (isTopLevelTabSwitch(topLevelRoutes, fromRoute, toRoute)) {
                // Switching between two different tabs has no animation in either direction.
                EnterTransition.None
            } else if (isOpenDiscoverTeamDetail(fromRoute, toRoute)) {
                // Opening a team detail from Discover slides it up from the bottom by its full
                // height while Discover stays still.
                slideInVertically(animationSpec = tween(260)) { it }
            } else {
                // Default push: the new screen slides in from the right edge over 260 ms while the
                // old one slides out to the left.
                slideInHorizontally(animationSpec = tween(260)) { it }
            }
        },
        exitTransition = {
            val fromRoute = initialState.destination.route
            val toRoute = targetState.destination.route
            if (isTopLevelTabSwitch(topLevelRoutes, fromRoute, toRoute)) {
                ExitTransition.None
            } else if (isOpenDiscoverTeamDetail(fromRoute, toRoute)) {
                ExitTransition.None
            } else {
                slideOutHorizontally(animationSpec = tween(260)) { -it }
            }
        },
        popEnterTransition = {
            val fromRoute = initialState.destination.route
            val toRoute = targetState.destination.route
            if (isTopLevelTabSwitch(topLevelRoutes, fromRoute, toRoute)) {
                EnterTransition.None
            } else if (isCloseDiscoverTeamDetail(fromRoute, toRoute)) {
                EnterTransition.None
            } else {
                // Default pop mirrors the push: the revealed screen comes in from the left and the
                // closing one leaves to the right.
                slideInHorizontally(animationSpec = tween(260)) { -it }
            }
        },
        popExitTransition = {
            val fromRoute = initialState.destination.route
            val toRoute = targetState.destination.route
            if (isTopLevelTabSwitch(topLevelRoutes, fromRoute, toRoute)) {
                ExitTransition.None
            } else if (isCloseDiscoverTeamDetail(fromRoute, toRoute)) {
                // Closing team detail reverses the open: Discover appears in place while the
                // detail slides down out of view.
                slideOutVertically(animationSpec = tween(260)) { it }
            } else {
                slideOutHorizontally(animationSpec = tween(260)) { it }
            }
        }
    ) {
        // Start destination, entered on every launch of the graph.
        composable("pages/splash") {
            ComposableSingletonsMainActivityKt23.lambda1(this, it)
        }
        composable("pages/login") {
            loginDestination(this, it)
        }
        composable(
            route = "pages/agreement/{type}",
            arguments = listOf(
                navArgument("type") { type = NavType.StringType }
            )
        ) {
            ComposableSingletonsMainActivity45.agreementScreenContent(this, it)
        }
        // Optional query arguments default to empty strings and cooldown defaults to 0, so callers
        // may omit any of them; cooldown is the only integer argument in the graph.
        composable(
            route = "pages/login/verify/{method}/{identifier}?inviteCode={inviteCode}&groupId={groupId}&cooldown={cooldown}",
            arguments = listOf(
                navArgument("method") { type = NavType.StringType },
                navArgument("identifier") { type = NavType.StringType },
                navArgument("inviteCode") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("groupId") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("cooldown") {
                    type = NavType.IntType
                    defaultValue = 0
                }
            )
        ) {
            ComposableSingletonsMainActivityKt56(this, it)
        }
        composable(
            route = "pages/profile/setup"
        ) {
            // These objects expose invoke as an extension on AnimatedContentScope, so it is called
            // inside the scope that composable provides.
            with(ProfileSetupDestinationContent) { invoke(it) }
        }
        composable(
            route = "pages/adoptclaw"
        ) {
            with(AdoptClawDestinationContent) { invoke(it) }
        }
        composable("pages/guide/intro") {
            with(GuideIntroDestinationContent) { invoke(it) }
        }
        composable("pages/guide/scene") {
            ComposableSingletonsMainActivityKt2.lambda1(this, it)
        }
        composable("pages/conversationlist") {
            conversationListDestination(this, it)
        }
        composable("pages/debug") {
            ComposableSingletonsMainActivity4.debugScreenContent(this, it)
        }
        composable("pages/debug/route-preview") {
            with(DebugRoutePreviewRoute) { Content(it) }
        }
        composable("pages/profile") {
            ComposableSingletonsMainActivityKt6(this, it)
        }
        composable("pages/friends") {
            with(FriendsDestinationContent) { invoke(it) }
        }
        // When source is absent it defaults to manual here. A blank value that does reach
        // AddFriendDestinationContent becomes search.
        composable(
            route = "pages/friend/add?keyword={keyword}&source={source}",
            arguments = listOf(
                navArgument("keyword") { type = NavType.StringType; defaultValue = "" },
                navArgument("source") { type = NavType.StringType; defaultValue = "manual" }
            )
        ) {
            with(AddFriendDestinationContent) { invoke(it) }
        }
        composable("pages/friend/phone") {
            with(FriendPhoneDestinationContent) { invoke(it) }
        }
        composable("pages/friend/phone/contacts") {
            MainActivityLambda10.lambda_10(this, it)
        }
        composable(
            route = "pages/friend/scan?returnTo={returnTo}",
            arguments = listOf(
                navArgument("returnTo") {
                    type = NavType.StringType
                    // Without a returnTo argument, scanning returns to the contacts group chat
                    // route taken from AppRoute.
                    defaultValue = AppRoute.ContactsGroupChat
                }
            )
        ) {
            MainActivityLambda11.lambda_11(this, it)
        }
        composable(
            route = "pages/scan-login?qrToken={qrToken}",
            arguments = listOf(
                navArgument("qrToken") {
                    type = NavType.StringType
                    defaultValue = ""
                    // qrToken may be null as well as absent; when absent it arrives as an empty
                    // string.
                    nullable = true
                }
            )
        ) {
            MainActivityLambda13.lambda_13(this, it)
        }
        composable("pages/group/face-to-face") {
            MainActivityLambda14.lambda_14(this, it)
        }
        composable(
            route = "pages/profile/qr?entry={entry}",
            arguments = listOf(
                navArgument("entry") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) {
            MainActivityLambda15.lambda_15(this, it)
        }
        composable(
            route = "pages/group/create?selectedUserId={selectedUserId}",
            arguments = listOf(
                navArgument("selectedUserId") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) {
            MainActivityLambda16.lambda_16(this, it)
        }
        // groupId has no default and is not nullable, so callers must always put it in the query
        // string; the inviter and invite ids are optional.
        composable(
            route = "pages/group/invite?groupId={groupId}&inviterId={inviterId}&inviteId={inviteId}",
            arguments = listOf(
                navArgument("groupId") { type = NavType.StringType },
                navArgument("inviterId") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("inviteId") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) {
            MainActivityLambda17.lambda_17(this, it)
        }
        // The group id is a path segment and required; the current name is optional and defaults
        // to empty.
        composable(
            route = "pages/group/rename/{groupId}?groupName={groupName}",
            arguments = listOf(
                navArgument("groupId") { type = NavType.StringType },
                navArgument("groupName") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) {
            MainActivityLambda18.lambda_18(this, it)
        }
        // The announcement edit, announcement detail and admins routes share one argument set: id
        // and title in the path, raw id optional in the query.
        composable(
            route = "pages/group/announcement/edit/{conversationId}/{conversationTitle}?rawConversationId={rawConversationId}",
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                navArgument("conversationTitle") { type = NavType.StringType },
                navArgument("rawConversationId") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            ComposableSingletonsMainActivityKt19.lambda1(this, it)
        }
        composable(
            route = "pages/group/announcement/detail/{conversationId}/{conversationTitle}?rawConversationId={rawConversationId}",
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                navArgument("conversationTitle") { type = NavType.StringType },
                navArgument("rawConversationId") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            ComposableSingletonsMainActivityKt20.lambda1(this, it)
        }
        composable(
            route = "pages/group/admins/{conversationId}/{conversationTitle}?rawConversationId={rawConversationId}",
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                navArgument("conversationTitle") { type = NavType.StringType },
                navArgument("rawConversationId") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            ComposableSingletonsMainActivityKt21.lambda1(this, it)
        }
        composable("pages/settings") {
            ComposableSingletonsMainActivityKt22.lambda1(this, it)
        }
        composable("pages/settings/user-feedback") {
            ComposableSingletonsMainActivityKt24.lambda1(this, it)
        }
        composable("pages/settings/invite") {
            ComposableSingletonsMainActivityKt25.lambda1(this, it)
        }
        composable("pages/account/cancel/intro") {
            ComposableSingletonsMainActivityKt26.lambda1(this, it)
        }
        composable("pages/account/cancel/verify") {
            ComposableSingletonsMainActivityKt27.lambda1(this, it)
        }
        composable("pages/account/cancel/confirm") {
            ComposableSingletonsMainActivityKt28.lambda1(this, it)
        }
        composable("pages/profile/settings") {
            profileSettingsDestination(this, it)
        }
        composable("pages/profile/edit-nickname") {
            editNicknameDestination(this, it)
        }
        composable("pages/profile/edit-user-id") {
            editUserIdDestination(this, it)
        }
        // Boolean-like flags in this graph are StringType with the text false as default, not
        // BoolType, so the destination receives text.
        composable(
            route = "pages/profile/bind-phone?fromLogin={fromLogin}",
            arguments = listOf(
                navArgument("fromLogin") {
                    type = NavType.StringType
                    defaultValue = "false"
                }
            )
        ) {
            bindPhoneDestination(this, it)
        }
        composable("pages/profile/bind-email") {
            bindEmailDestination(this, it)
        }
        // Only friendId is in the path; every member field is optional text defaulting to empty,
        // and exitFriendChatOnDelete defaults to the text false.
        composable(
            route = "pages/friend/detail/{friendId}?groupId={groupId}&memberName={memberName}&memberAvatar={memberAvatar}&memberCode={memberCode}&memberType={memberType}&memberRemark={memberRemark}&isFriend={isFriend}&exitFriendChatOnDelete={exitFriendChatOnDelete}",
            arguments = listOf(
                navArgument("friendId") { type = NavType.StringType },
                navArgument("groupId") { type = NavType.StringType; defaultValue = "" },
                navArgument("memberName") { type = NavType.StringType; defaultValue = "" },
                navArgument("memberAvatar") { type = NavType.StringType; defaultValue = "" },
                navArgument("memberCode") { type = NavType.StringType; defaultValue = "" },
                navArgument("memberType") { type = NavType.StringType; defaultValue = "" },
                navArgument("memberRemark") { type = NavType.StringType; defaultValue = "" },
                navArgument("isFriend") { type = NavType.StringType; defaultValue = "" },
                navArgument("exitFriendChatOnDelete") { type = NavType.StringType; defaultValue = "false" }
            )
        ) {
            friendDetailDestination(this, it)
        }
        composable(
            route = "pages/friend/remark/{friendId}",
            arguments = listOf(
                navArgument("friendId") { type = NavType.StringType }
            )
        ) {
            friendRemarkDestination(this, it)
        }
        composable(
            route = "pages/group/member-profile/{groupId}/{memberUserId}?memberName={memberName}&memberAvatar={memberAvatar}&memberCode={memberCode}",
            arguments = listOf(
                navArgument("groupId") { type = NavType.StringType },
                navArgument("memberUserId") { type = NavType.StringType },
                navArgument("memberName") { type = NavType.StringType; defaultValue = "" },
                navArgument("memberAvatar") { type = NavType.StringType; defaultValue = "" },
                navArgument("memberCode") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            groupMemberDetailDestination(this, it)
        }
        composable("pages/contacts") {
            ComposableSingletonsMainActivity38.friendsScreenContent(this, it)
        }
        composable("pages/contacts/new-friends") {
            ComposableSingletonsMainActivity39.contactsNewFriendsScreenContent(this, it)
        }
        // All three arguments are optional; the panel flag is text defaulting to false and the
        // focus group fields default to empty.
        composable(
            route = "pages/contacts/group-chats?showTeamWorkPanel={showTeamWorkPanel}&focusGroupId={focusGroupId}&focusGroupName={focusGroupName}",
            arguments = listOf(
                navArgument("showTeamWorkPanel") {
                    type = NavType.StringType
                    defaultValue = "false"
                },
                navArgument("focusGroupId") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("focusGroupName") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) {
            ComposableSingletonsMainActivity40.contactGroupChatsScreenContent(this, it)
        }
        composable("pages/tasks") {
            ComposableSingletonsMainActivity41.tasksScreenContent(this, it)
        }
        composable(
            route = "pages/todo/detail/{todoId}",
            arguments = listOf(
                navArgument("todoId") { type = NavType.StringType }
            )
        ) {
            ComposableSingletonsMainActivity42.todoDetailScreenContent(this, it)
        }
        composable(
            route = "pages/task/detail/{taskId}",
            arguments = listOf(
                navArgument("taskId") { type = NavType.StringType }
            )
        ) {
            ComposableSingletonsMainActivity43.taskDetailScreenContent(this, it)
        }
        composable("pages/discover") {
            ComposableSingletonsMainActivity44.discoverScreenContent(this, it)
        }
        // Both share-agent destinations use the local navController directly for back and detail
        // navigation rather than going through RouterManager.
        composable("pages/discover/share-agent") {
            ShareAgentScreen(
                onBack = { navController.popBackStack() },
                onOpenAgentDetail = { agentId ->
                    navController.navigate(AppRoute.shareAgentDetail(agentId))
                }
            )
        }
        composable(
            route = "pages/discover/share-agent/detail/{agentId}",
            arguments = listOf(
                navArgument("agentId") { type = NavType.StringType }
            )
        ) {
            ComposableSingletonsMainActivity46.shareAgentDetailScreenContent(this, it)
        }
        composable(
            route = "pages/discover/team-detail/{teamId}",
            arguments = listOf(
                navArgument("teamId") { type = NavType.StringType }
            )
        ) {
            // A missing teamId becomes an empty string rather than null.
            ShareTeamDetailScreen(
                teamId = it.arguments?.getString("teamId").orEmpty(),
                onBack = { navController.popBackStack() }
            )
        }
        composable("pages/teams") {
            with(TeamsRoute) { Content(it) }
        }
        composable(
            route = "pages/team/detail/{teamId}",
            arguments = listOf(
                navArgument("teamId") { type = NavType.StringType }
            )
        ) {
            with(TeamDetailRoute) { Content(it) }
        }
        composable("pages/memory") {
            with(MemoryRoute) { Content(it) }
        }
        composable("pages/recharge") {
            with(RechargeRoute) { Content(it) }
        }
        composable("pages/system/notifications") {
            with(SystemNotificationsRoute) { Content(it) }
        }
        composable(
            route = "pages/system/report-result/{notificationId}",
            arguments = listOf(
                navArgument("notificationId") { type = NavType.StringType }
            )
        ) {
            with(ReportResultDetailRoute) { Content(it) }
        }
        // isPinned and isMuted arrive as text defaulting to false; peerAvatar and
        // rawConversationId default to empty.
        composable(
            route = "pages/chat/settings/{conversationId}/{conversationType}/{conversationTitle}?rawConversationId={rawConversationId}&isPinned={isPinned}&isMuted={isMuted}&peerAvatar={peerAvatar}",
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                navArgument("conversationType") { type = NavType.StringType },
                navArgument("conversationTitle") { type = NavType.StringType },
                navArgument("rawConversationId") { type = NavType.StringType; defaultValue = "" },
                navArgument("isPinned") { type = NavType.StringType; defaultValue = "false" },
                navArgument("isMuted") { type = NavType.StringType; defaultValue = "false" },
                navArgument("peerAvatar") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            with(ChatSettingsRoute) { Content(it) }
        }
        // All three arguments are query parameters without defaults, so each must be present when
        // navigating here.
        composable(
            route = "pages/chat/report/reason?conversationId={conversationId}&conversationType={conversationType}&conversationTitle={conversationTitle}",
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                navArgument("conversationType") { type = NavType.StringType },
                navArgument("conversationTitle") { type = NavType.StringType }
            )
        ) {
            with(ReportReasonRoute) { Content(it) }
        }
        // The evidence step needs the same three conversation values plus the reason chosen on the
        // previous step, none with defaults.
        composable(
            route = "pages/chat/report/evidence?conversationId={conversationId}&conversationType={conversationType}&conversationTitle={conversationTitle}&reason={reason}",
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                navArgument("conversationType") { type = NavType.StringType },
                navArgument("conversationTitle") { type = NavType.StringType },
                navArgument("reason") { type = NavType.StringType }
            )
        ) {
            with(ReportEvidenceRoute) { Content(it) }
        }
        composable(
            route = "pages/conversation/search?scope={scope}",
            arguments = listOf(
                navArgument("scope") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            ComposableSingletonsMainActivityKt57(this, it)
        }
        // conversationType and conversationTitle sit in the query but have no defaults, so they
        // are required; raw id and entry are optional.
        composable(
            route = "pages/chat/search/{conversationId}?conversationType={conversationType}&conversationTitle={conversationTitle}&rawConversationId={rawConversationId}&entry={entry}",
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                navArgument("conversationType") { type = NavType.StringType },
                navArgument("conversationTitle") { type = NavType.StringType },
                navArgument("rawConversationId") { type = NavType.StringType; defaultValue = "" },
                navArgument("entry") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            ComposableSingletonsMainActivityKt58(this, it)
        }
        composable("pages/chat/forward-record") {
            ComposableSingletonsMainActivityKt59(this, it)
        }
        composable("pages/chat/media-preview") {
            ComposableSingletonsMainActivityKt60(this, it)
        }
        composable("pages/chat/file-preview") {
            ComposableSingletonsMainActivityKt61(this, it)
        }
        composable(
            route = "pages/chat/team-artifacts/{conversationId}/{conversationType}/{conversationTitle}?rawConversationId={rawConversationId}",
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                navArgument("conversationType") { type = NavType.StringType },
                navArgument("conversationTitle") { type = NavType.StringType },
                navArgument("rawConversationId") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            ComposableSingletonsMainActivityKt62(this, it)
        }
        composable("pages/chat/team-artifacts/share") {
            ComposableSingletonsMainActivityKt63(this, it)
        }
        // navigateByPushRoute matches this template by its pages/chat/{conversationId} prefix when
        // checking for an already open chat; rawConversationId and mode are optional.
        composable(
            route = "pages/chat/{conversationId}/{conversationType}/{conversationTitle}?rawConversationId={rawConversationId}&mode={mode}",
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                navArgument("conversationType") { type = NavType.StringType },
                navArgument("conversationTitle") { type = NavType.StringType },
                navArgument("rawConversationId") { type = NavType.StringType; defaultValue = "" },
                navArgument("mode") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            with(ChatDestinationContent) { invoke(it) }
        }
    }
        // Drawn after the NavHost so it overlays whichever screen is current while loading.
        if (isLoading) {
            LoadingView()
        }

        // 处理群聊邀请对话框
        GroupInviteDialogHost()
    }

    // Shown from the flag set by the effect above. Confirming and dismissing both record the
    // disclosure as shown, so that effect will not raise it again. Only confirming asks for the
    // permission.
    if (showNotificationPermissionDisclosure) {
        RuntimePermissionDisclosureDialog(
            titleRes = R.string.common_permission_notification_title,
            messageRes = R.string.common_permission_notification_message,
            onConfirm = {
                showNotificationPermissionDisclosure = false
                PreferenceManager.saveNotificationPermissionDisclosureShown(true)
                activity?.let { NotificationPermissionHelper.requestIfNeeded(it) }
            },
            onDismiss = {
                showNotificationPermissionDisclosure = false
                PreferenceManager.saveNotificationPermissionDisclosureShown(true)
            }
        )
    }
}

/**
 * True only for a move between two different tab routes. For example, pages/contacts to
 * pages/discover is true. Contacts to pages/settings, or a tab to itself, is false, so the default
 * slide is used.
 */
private fun isTopLevelTabSwitch(
    topLevelRoutes: Set<String>,
    fromRoute: String?,
    toRoute: String?
): Boolean {
    if (fromRoute == toRoute) return false
    return fromRoute in topLevelRoutes && toRoute in topLevelRoutes
}

/**
 * The team-detail template begins with this prefix, so it matches; a null route gives false.
 */
private fun isDiscoverTeamDetailRoute(route: String?): Boolean =
    route?.startsWith("pages/discover/team-detail/") == true

/**
 * Counts as opening only when coming straight from Discover; reaching team detail from any other
 * route uses the default slide.
 */
private fun isOpenDiscoverTeamDetail(fromRoute: String?, toRoute: String?): Boolean =
    fromRoute == "pages/discover" && isDiscoverTeamDetailRoute(toRoute)

/**
 * Mirror of the open check: only a pop from team detail straight back to Discover uses the
 * vertical close.
 */
private fun isCloseDiscoverTeamDetail(fromRoute: String?, toRoute: String?): Boolean =
    isDiscoverTeamDetailRoute(fromRoute) && toRoute == "pages/discover"

/**
 * Refreshes the contacts tab badge every 5000 ms by default through LifecycleStartedPollingEffect,
 * with a fixed next delay. The TasksApi is remembered, so one instance serves every refresh.
 */
@Composable
private fun ContactsTabBadgeAutoRefreshEffect(intervalMs: Long = 5_000L) {
    val tasksApi = remember { TasksApi() }
    LifecycleStartedPollingEffect(
        intervalMs,
        nextDelayMs = { intervalMs }
    ) {
        refreshContactsPendingBadge(tasksApi)
    }
}

private suspend fun refreshContactsPendingBadge(tasksApi: TasksApi) {
    if (!AuthState.hasSession() || !AuthState.hasAcceptedPrivacyAgreement()) {
        ContactsTabBadgeSync.setPendingFriendRequestCount(0)
        return
    }
    val userId = AuthState.userId().trim()
    if (userId.isBlank()) {
        ContactsTabBadgeSync.setPendingFriendRequestCount(0)
        return
    }
    runCatching {
        tasksApi.getTodos(
            userId = userId,
            status = TodoStatus.PENDING,
            type = TodoType.FRIEND_REQUEST
        )
    }.onSuccess { list ->
        ContactsTabBadgeSync.setPendingFriendRequestCount(list.size)
    }
}

/**
 * Polls lobster claw status every five minutes by default; the dedupe window is passed both to the
 * polling effect and to each poll.
 */
@Composable
private fun LobsterClawStatusAutoPollEffect(
    intervalMs: Long = LOBSTER_CLAW_STATUS_POLL_INTERVAL_MS,
    dedupeWindowMs: Long = LOBSTER_CLAW_STATUS_POLL_DEDUPE_WINDOW_MS
) {
    LifecycleStartedPollingEffect(
        intervalMs,
        dedupeWindowMs,
        nextDelayMs = { intervalMs }
    ) {
        pollLobsterClawStatusOnceIfNeeded(dedupeWindowMs = dedupeWindowMs)
    }
}

/**
 * Starts at most one status request at a time, and none within dedupeWindowMs of the last start.
 * For example, with 5000 ms and a poll started at 97000, a call at 100000 returns early while one
 * at 102500 proceeds. Nothing happens without a session and an accepted privacy agreement.
 */
private suspend fun pollLobsterClawStatusOnceIfNeeded(dedupeWindowMs: Long) {
    if (!AuthState.hasSession() || !AuthState.hasAcceptedPrivacyAgreement()) {
        return
    }
    val now = System.currentTimeMillis()
    if (lobsterClawStatusPollInFlight) return
    if (now - lastLobsterClawStatusPollStartedAtMs < dedupeWindowMs) return

    // Flag and start time are set before the request, so a failing request still counts toward the
    // dedupe window; finally clears the flag after success, failure or cancellation.
    lobsterClawStatusPollInFlight = true
    lastLobsterClawStatusPollStartedAtMs = now
    try {
        ApiProvider.apiService.getLobsterClawStatus()
    } catch (e: Throwable) {
        // Polling failures are ignored; only cancellation is propagated.
        if (e is CancellationException) throw e
    } finally {
        lobsterClawStatusPollInFlight = false
    }
}

/**
 * 5 × 60000 = 300000 ms, which is five minutes.
 */
private const val LOBSTER_CLAW_STATUS_POLL_INTERVAL_MS = 5 * 60_000L

private const val LOBSTER_CLAW_STATUS_POLL_DEDUPE_WINDOW_MS = 5_000L

/**
 * A file-level value shared by every caller of the poll; starting at 0 lets the first poll pass
 * the dedupe check.
 */
@Volatile
private var lastLobsterClawStatusPollStartedAtMs = 0L

@Volatile
private var lobsterClawStatusPollInFlight = false

/**
 * Opens a route from a notification tap and reports whether the route is finished with: true means
 * consumed (opened, already showing or blank), false means the caller should requeue it. Routes
 * are refused during splash, login, code verification, profile setup and phone binding. Chat
 * routes without a session send the user to login and are refused, so they can open after sign-in.
 */
fun navigateByPushRoute(
    route: String,
    currentRoute: String?,
    currentBackStackEntry: NavBackStackEntry?
): Boolean {
    val targetRoute = route.trim()
    // A blank route has nothing to open and is reported as handled so it is not requeued.
    if (targetRoute.isBlank()) return true
    if (isPushRouteBlockedByStartupOrOnboarding(currentRoute)) return false
    if (!AuthState.hasSession() && targetRoute.startsWith("pages/chat")) {
        RouterManager.navigate("pages/login")
        return false
    }

    if (targetRoute.startsWith("pages/chat")) {
        // currentRoute is a template, so this prefix test matches only the chat detail
        // destination, not chat settings or chat search; the tap is ignored only when it targets
        // the chat already open.
        val sameChat = (currentRoute ?: "").startsWith("pages/chat/{conversationId}") &&
            isSameChatDetailRoute(targetRoute, currentBackStackEntry)
        if (sameChat) return true

        // The router is asked to pop up to the current route inclusively, so that screen is
        // replaced by the chat. The conversation list is the exception and stays beneath the chat.
        // With no current route, the list is assumed.
        val source = currentRoute ?: "pages/conversationlist"
        RouterManager.navigateFromLoginToChat(
            route = targetRoute,
            popUpToRoute = source,
            inclusive = source != "pages/conversationlist"
        )
        return true
    }

    // Any other route is pushed with a plain navigate.
    RouterManager.navigate(targetRoute)
    return true
}

/**
 * A null or blank route also counts as blocked, which covers the moment before the graph has a
 * destination.
 */
private fun isPushRouteBlockedByStartupOrOnboarding(currentRoute: String?): Boolean {
    val route = currentRoute.orEmpty()
    return route.isBlank() ||
        route == "pages/splash" ||
        route == "pages/login" ||
        route.startsWith("pages/login/verify") ||
        route == "pages/profile/setup" ||
        route.startsWith("pages/profile/bind-phone")
}

/**
 * Two chats are the same when the type matches and the normalized conversation ids match. Raw ids
 * then decide only if both are non-blank. Lobster raw ids are compared after normalization, and
 * others ignoring case, so group raw ids ABC and abc match.
 */
private fun isSameChatDetailRoute(
    targetRoute: String,
    currentBackStackEntry: NavBackStackEntry?
): Boolean {
    // If either side cannot be turned into an identity, the chats are treated as different and the
    // push navigates.
    val target = parsePushChatIdentity(targetRoute) ?: return false
    val current = currentChatIdentity(currentBackStackEntry) ?: return false
    if (target.conversationType != current.conversationType) return false
    if (normalizePushConversationValue(target.conversationId) != normalizePushConversationValue(current.conversationId)) {
        return false
    }

    val targetRaw = target.rawConversationId.trim()
    val currentRaw = current.rawConversationId.trim()
    return if (targetRaw.isBlank() || currentRaw.isBlank()) {
        true
    } else if (target.conversationType == PushRouteConversationType.LOBSTER) {
        normalizePushConversationValue(targetRaw) == normalizePushConversationValue(currentRaw)
    } else {
        targetRaw.equals(currentRaw, ignoreCase = true)
    }
}

/**
 * Reads id and type from the first two path segments after pages/chat/ and the raw id from the
 * query; fewer than three segments gives null. For example,
 * pages/chat/c1/group/Team%20A?rawConversationId=r9 yields id c1, type group and raw id r9.
 */
private fun parsePushChatIdentity(route: String): PushChatIdentity? {
    val path = route.substringBefore("?")
    if (!path.startsWith("pages/chat/")) return null
    val parts = path.removePrefix("pages/chat/").split("/")
    if (parts.size < 3) return null
    val type = normalizePushConversationType(parts[1].decodePushRouteValue())
    if (type.isBlank()) return null
    return PushChatIdentity(
        conversationId = parts[0].decodePushRouteValue(),
        conversationType = type,
        rawConversationId = extractPushRouteQueryValue(route, "rawConversationId").decodePushRouteValue()
    )
}

/**
 * Builds the identity from the current entry's arguments, decoding them the same way as the target
 * so both sides compare in one form; a missing entry, missing arguments or a blank id gives null.
 */
private fun currentChatIdentity(entry: NavBackStackEntry?): PushChatIdentity? {
    val args = entry?.arguments ?: return null
    val conversationId = args.getString("conversationId").orEmpty()
    val type = normalizePushConversationType(args.getString("conversationType").orEmpty())
    if (conversationId.isBlank() || type.isBlank()) return null
    return PushChatIdentity(
        conversationId = conversationId.decodePushRouteValue(),
        conversationType = type,
        rawConversationId = args.getString("rawConversationId").orEmpty().decodePushRouteValue()
    )
}

/**
 * Maps type text, trimmed and lowercased, onto the two constants: group, 2 or anything containing
 * group becomes group, and lobster, 1, single or user becomes lobster. The group test runs first,
 * so user_group maps to group.
 */
private fun normalizePushConversationType(value: String): String {
    val normalized = value.trim().lowercase(Locale.ROOT)
    return when {
        normalized == PushRouteConversationType.GROUP || normalized == "2" || normalized.contains("group") ->
            PushRouteConversationType.GROUP
        normalized == PushRouteConversationType.LOBSTER ||
            normalized == "1" ||
            normalized.contains("") ||
            normalized.contains("single") ||
            normalized.contains("user") -> PushRouteConversationType.LOBSTER
        else -> ""
    }
}

/**
 * Reduces a conversation id for comparison. Blank input gives an empty string, and the result is
 * always trimmed and lowercased, so ids that differ only in case or outer spaces compare equal.
 */
private fun normalizePushConversationValue(value: String): String {
    val base = value.trim()
    if (base.isBlank()) return ""
    var normalized = base.trim(*charArrayOf())
    val lower = normalized.lowercase(Locale.ROOT)
    normalized = when {
        lower.startsWith("") -> normalizePushConversationValue(normalized.drop(4))
        lower.startsWith("") -> normalizePushConversationValue(normalized.drop(3))
        lower.startsWith("user_") -> normalized.drop(5)
        lower.startsWith("lobster_") -> normalized.drop(8)
        lower.startsWith("") -> normalized.drop(4)
        lower.startsWith("claw_") -> normalized.drop(5)
        lower.startsWith("group_") -> normalized.drop(6)
        lower.startsWith("group") -> normalized.drop(5).trimStart(*charArrayOf())
        else -> normalized
    }
    return normalized.trim().lowercase(Locale.ROOT)
}

/**
 * These are the two type values that normalizePushConversationType produces and
 * isSameChatDetailRoute compares.
 */
private object PushRouteConversationType {
    const val GROUP = "group"
    const val LOBSTER = "lobster"
}

/**
 * Returns the raw, undecoded value of the first matching key in the query. No query, no match, or
 * a key without = gives an empty string. For example, key rawConversationId in
 * a=1&rawConversationId=r9 gives r9.
 */
private fun extractPushRouteQueryValue(route: String, key: String): String {
    val query = route.substringAfter("?", "").takeIf { it.isNotBlank() } ?: return ""
    return query.split("&")
        .firstOrNull { part -> part.substringBefore("=") == key }
        ?.substringAfter("=", "")
        .orEmpty()
}

/**
 * URL-decodes as UTF-8. Malformed input such as a stray % makes the decoder throw, and the text is
 * then returned unchanged.
 */
private fun String.decodePushRouteValue(): String = try {
    URLDecoder.decode(this, Charsets.UTF_8.name())
} catch (_: Throwable) {
    this
}
