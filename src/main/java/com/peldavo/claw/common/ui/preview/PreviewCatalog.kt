/*
 * Builds fixed screen setups for previews. RenderPreviewPage maps each PreviewPage value to its
 * screen, constructs a fresh view model inline and passes sample arguments to some pages.
 * PreviewSelectedPage wraps the page named by SELECTED_PAGE in ClawPreviewContainer with a
 * reference drawable name and an alpha. The guide helpers build a sample GuideOnboardingState from
 * three string-resource queries, and the collapsed variant is derived from the expanded one so
 * that the two stay in step. Because the helpers call stringResource, they are composable and can
 * only run during composition.
 */
package com.peldavo.claw.common.ui.preview

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R
import com.peldavo.claw.pages.adoptclaw.view.AdoptClawScreen
import com.peldavo.claw.pages.adoptclaw.viewmodel.AdoptClawViewModel
import com.peldavo.claw.pages.chat.view.ChatScreen
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.conversationlist.model.GuideOnboardingState
import com.peldavo.claw.pages.conversationlist.model.GuideOverlayStage
import com.peldavo.claw.pages.conversationlist.model.GuideQuerySnapshot
import com.peldavo.claw.pages.conversationlist.view.ConversationListScreen
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel
import com.peldavo.claw.pages.debug.view.DebugScreen
import com.peldavo.claw.pages.debug.viewmodel.DebugViewModel
import com.peldavo.claw.pages.friends.view.ContactsNewFriendsScreen
import com.peldavo.claw.pages.friends.view.FriendsScreen
import com.peldavo.claw.pages.guide.view.GuideSceneScreen
import com.peldavo.claw.pages.guide.viewmodel.GuideSceneViewModel
import com.peldavo.claw.pages.login.view.LoginScreen
import com.peldavo.claw.pages.login.view.VerifyCodeScreen
import com.peldavo.claw.pages.login.viewmodel.LoginViewModel
import com.peldavo.claw.pages.login.viewmodel.VerifyCodeViewModel
import com.peldavo.claw.pages.profile.view.ProfileScreen
import com.peldavo.claw.pages.profile.viewmodel.ProfileViewModel
import com.peldavo.claw.pages.profilesetup.view.ProfileSetupScreen
import com.peldavo.claw.pages.profilesetup.viewmodel.ProfileSetupViewModel
import com.peldavo.claw.pages.splash.view.SplashScreen
import com.peldavo.claw.pages.splash.viewmodel.SplashViewModel
import com.peldavo.claw.pages.tasks.viewmodel.TasksViewModel

private const val REFERENCE_DRAWABLE_NAME = "tmp"
private const val REFERENCE_ALPHA = 0.6f
/**
 * Changing this one value switches which page PreviewSelectedPage renders, and it must name a
 * PreviewPage entry.
 */
internal val SELECTED_PAGE = PreviewPage.GUIDE_SCENE

/**
 * Texts and group labels are resolved through stringResource in the current configuration. The ids
 * q_1, q_2 and q_3 are distinct, so the id set built from them has three entries.
 */
@Composable
private fun previewGuideQueries(): List<GuideQuerySnapshot> =
    listOf(
        GuideQuerySnapshot(
            id = "q_1",
            text = stringResource(R.string.preview_guide_query_hot_topics),
            groupLabel = stringResource(R.string.preview_guide_group_hot_topics)
        ),
        GuideQuerySnapshot(
            id = "q_2",
            text = stringResource(R.string.preview_guide_query_requirement_sorting),
            groupLabel = stringResource(R.string.preview_guide_group_requirement_sorting)
        ),
        GuideQuerySnapshot(
            id = "q_3",
            text = stringResource(R.string.preview_guide_query_daily_report),
            groupLabel = stringResource(R.string.preview_guide_group_daily_report)
        )
    )

@Composable
private fun previewGuidePopupExpanded(): GuideOnboardingState {
    // The queries are built once and reused for both the list and the revealed ids, so every
    // listed query is also marked revealed.
    val queries = previewGuideQueries()
    // Stage DONE, expanded true and no existing interaction fix one popup state. revealedQueryIds
    // becomes {q_1, q_2, q_3}.
    return GuideOnboardingState(
        stage = GuideOverlayStage.DONE,
        expanded = true,
        hasExistingInteraction = false,
        queries = queries,
        revealedQueryIds = queries.map { it.id }.toSet()
    )
}

/**
 * Copies the expanded state and flips only expanded, so the stage, queries and revealed ids match
 * the expanded preview.
 */
@Composable
private fun previewGuidePopupCollapsed(): GuideOnboardingState =
    previewGuidePopupExpanded().copy(expanded = false)

@Composable
internal fun RenderPreviewPage(page: PreviewPage) {
    // The when covers every PreviewPage entry with no else branch, so adding an enum entry fails
    // to compile until a branch is added here.
    when (page) {
        PreviewPage.SPLASH -> SplashScreen(
            viewModel = SplashViewModel()
        )

        PreviewPage.LOGIN -> LoginScreen(
            viewModel = LoginViewModel()
        )

        // Account and loginMode are fixed sample values, and the view model starts with
        // initialSecondsLeft set to 0.
        PreviewPage.VERIFY_CODE -> VerifyCodeScreen(
            account = "13800138000",
            loginMode = "phone",
            viewModel = VerifyCodeViewModel(initialSecondsLeft = 0)
        )

        PreviewPage.PROFILE_SETUP -> ProfileSetupScreen(
            viewModel = ProfileSetupViewModel()
        )

        PreviewPage.ADOPT_CLAW -> AdoptClawScreen(
            viewModel = AdoptClawViewModel()
        )

        PreviewPage.CONVERSATION_LIST -> ConversationListScreen(
            viewModel = ConversationListViewModel()
        )

        // The two guide variants differ only in the onboarding state. Both show the same
        // notification text and an unread count of 1.
        PreviewPage.CONVERSATION_LIST_GUIDE_EXPANDED -> ConversationListScreen(
            viewModel = ConversationListViewModel(),
            guideOnboardingState = previewGuidePopupExpanded(),
            systemNotificationPreviewText = stringResource(R.string.preview_system_notification_subtitle),
            systemNotificationUnreadCount = 1
        )

        PreviewPage.CONVERSATION_LIST_GUIDE_COLLAPSED -> ConversationListScreen(
            viewModel = ConversationListViewModel(),
            guideOnboardingState = previewGuidePopupCollapsed(),
            systemNotificationPreviewText = stringResource(R.string.preview_system_notification_subtitle),
            systemNotificationUnreadCount = 1
        )

        // The chat gets a fixed id, the type "lobster" and a default title from resources rather
        // than loaded conversation data.
        PreviewPage.CHAT -> ChatScreen(
            conversationId = "preview_conversation",
            conversationType = "lobster",
            conversationTitle = stringResource(R.string.pages_chat_default_title),
            viewModel = ChatViewModel()
        )

        PreviewPage.GUIDE_SCENE -> GuideSceneScreen(
            viewModel = GuideSceneViewModel()
        )

        // This is the only screen here that is built with no arguments.
        PreviewPage.FRIENDS -> FriendsScreen()

        // This screen is given a TasksViewModel rather than a view model named after its own page.
        PreviewPage.CONTACTS_NEW_FRIENDS -> ContactsNewFriendsScreen(
            tasksViewModel = TasksViewModel()
        )

        PreviewPage.PROFILE -> ProfileScreen(
            viewModel = ProfileViewModel()
        )

        PreviewPage.DEBUG -> DebugScreen(
            viewModel = DebugViewModel()
        )
    }
}

@Composable
fun PreviewSelectedPage() {
    // The reference drawable name and the 0.6 alpha are passed straight to the container, which
    // hosts the selected page as its content.
    ClawPreviewContainer(
        drawableResName = REFERENCE_DRAWABLE_NAME,
        alpha = REFERENCE_ALPHA
    ) {
        RenderPreviewPage(SELECTED_PAGE)
    }
}
