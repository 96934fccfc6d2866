package com.peldavo.claw

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

/**
 * The destinations of ClawApp's NavHost whose screens are not in the build yet (issue 15's
 * README lists each with its screen). This file and the route files it names stay aside in the
 * pom; once the screens are in, it comes into the build and ClawApp's NavHost calls
 * pendingScreenRoutes() beside its other destinations.
 */
internal fun NavGraphBuilder.pendingScreenRoutes() {
    composable("pages/profile") {
        ComposableSingletonsMainActivityKt6(this, it)
    }
    composable("pages/friends") {
        with(FriendsDestinationContent) { invoke(it) }
    }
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
    composable("pages/settings") {
        ComposableSingletonsMainActivityKt22.lambda1(this, it)
    }
    composable("pages/settings/user-feedback") {
        ComposableSingletonsMainActivityKt24.lambda1(this, it)
    }
    composable("pages/settings/invite") {
        ComposableSingletonsMainActivityKt25.lambda1(this, it)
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
    composable("pages/contacts") {
        ComposableSingletonsMainActivity38.friendsScreenContent(this, it)
    }
    composable("pages/contacts/new-friends") {
        ComposableSingletonsMainActivity39.contactsNewFriendsScreenContent(this, it)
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
    composable("pages/chat/forward-record") {
        ComposableSingletonsMainActivityKt59(this, it)
    }
    composable("pages/chat/media-preview") {
        ComposableSingletonsMainActivityKt60(this, it)
    }
    composable("pages/chat/file-preview") {
        ComposableSingletonsMainActivityKt61(this, it)
    }
    composable("pages/chat/team-artifacts/share") {
        ComposableSingletonsMainActivityKt63(this, it)
    }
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
