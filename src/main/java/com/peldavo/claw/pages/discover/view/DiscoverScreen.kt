/*
 * Builds the Discover tab and sends the user on to chats. The view model supplies agents,
 * categories, teams, prompts and pending chat targets. Effects keyed on the view model start
 * loading, show errors as toasts and watch for list end. Taps on cards put an agent into local
 * sheet state, and the sheet starts a conversation through the view model. When the view model
 * posts a personal or group target, it is taken off the view model before routing, so each target
 * opens its chat only once.
 */
package com.peldavo.claw.pages.discover.view

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.UniClawBottomNav
import com.peldavo.claw.common.ui.UniClawTab
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.ui.theme.uniclawPageBackground
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.discover.model.DiscoverAgentCard
import com.peldavo.claw.pages.discover.viewmodel.DiscoverConversationLaunchBridge
import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel
import com.peldavo.claw.pages.discover.viewmodel.PendingGroupChatTarget
import com.peldavo.claw.pages.discover.viewmodel.PendingPersonalChatTarget

private val DiscoverStartGreen = Color(0xFF46C11B)

/**
 * The Discover tab: the agent marketplace by category, the agent sheet that claims an agent and
 * opens its chat, the smart-party entry while prompts are offered, and the tab bar.
 */
@Composable
fun DiscoverScreen(viewModel: DiscoverViewModel = viewModel()) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val hideDiscoverKeyboard: () -> Unit = {
        focusManager.clearFocus()
        keyboardController?.hide()
    }
    val listState = rememberLazyListState()
    val smartPartyTopic = remember { mutableStateOf("") }
    val smartPartyHint = remember { mutableStateOf<String?>(null) }
    val smartPartyInputBounds = remember { mutableStateOf<Rect?>(null) }
    val selectedDiscoverAgent = remember { mutableStateOf<DiscoverAgentCard?>(null) }
    val discoverRootWindowOffset = remember { mutableStateOf(Offset.Zero) }
    // The loading item appears only when nothing is visible yet, so a refresh over existing cards
    // keeps them on screen without a spinner.
    val showDiscoverLoading = viewModel.isDiscoverLoading && viewModel.visibleDiscoverAgents.isEmpty()
    // derivedStateOf recomputes from the list state but only triggers recomposition when the
    // pinned flag itself flips, not on every scroll pixel.
    val categoriesPinned by remember(listState) { derivedStateOf(DiscoverCategoryPinCheck(listState, 0)) }

    // Keyed on the view model, so this runs once per view model while the screen stays composed;
    // the refresh is started before the prompt load.
    LaunchedEffect(viewModel) {
        viewModel.refresh()
        viewModel.loadSmartPartyPromptsIfNeeded()
    }
    // Collects for as long as the screen is composed; every emitted message becomes one toast.
    LaunchedEffect(viewModel) { viewModel.errorMessage.collect { UniClawToast.show(context, it) } }
    LaunchedEffect(viewModel) { syncSmartPartyHint(viewModel, smartPartyHint) }
    // Restarted only if the list state or view model instance changes.
    LaunchedEffect(listState, viewModel) { watchLazyListEnd(listState, viewModel) }
    // The AI-group cards lead to the team detail page, drawn over a blurred copy of this screen.
    val view = LocalView.current
    // Keyed on the team list, so a new list captures again; the cache key joins category and team
    // count, e.g. category X with 3 teams gives "X_3", and an empty list captures nothing.
    LaunchedEffect(viewModel.agentTeams) {
        if (viewModel.agentTeams.isNotEmpty()) {
            captureDiscoverBackdrop(view, "${viewModel.selectedCategory}_${viewModel.agentTeams.size}")
        }
    }
    val personalTarget = viewModel.pendingPersonalChatTarget
    LaunchedEffect(personalTarget) {
        if (personalTarget != null) {
            // Consumed before navigating so that returning to this screen does not open the same
            // chat again; the cleared value restarts this effect with null, which does nothing.
            viewModel.consumePendingPersonalChatTarget()
            openDiscoverPersonalChat(personalTarget)
        }
    }
    val groupTarget = viewModel.pendingGroupChatTarget
    LaunchedEffect(groupTarget) {
        if (groupTarget != null) {
            // The popped value, not the one read above, is what gets routed, so a target already
            // taken elsewhere opens nothing.
            viewModel.popPendingGroupChatTarget()?.let(::openDiscoverGroupChat)
        }
    }

    // The tap watcher is installed once (key Unit), so it is given the state holders themselves
    // and reads the current root offset and input bounds on each tap rather than values frozen at
    // first composition.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .uniclawPageBackground()
            .onGloballyPositioned(DiscoverRootOffsetTracker(discoverRootWindowOffset))
            .pointerInput(Unit) { watchTapsOutside(hideDiscoverKeyboard, discoverRootWindowOffset, smartPartyInputBounds) },
    ) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            DiscoverTopBar()
            if (viewModel.smartPartyPrompts.isNotEmpty()) {
                // The topic pill is shown only while the view model offers smart-party prompts.
                SmartPartyInputPill(viewModel, smartPartyTopic, smartPartyInputBounds)
            }
            // weight(1f) gives the list all height left under the top bar and pill; the 120dp
            // bottom padding lets the last cards scroll clear of the tab bar that floats over the
            // list.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 120.dp),
                ) {
                    // Builds the list items and applies them to this LazyListScope; the loading
                    // item, when shown, is appended after them.
                    DiscoverLazyListContent(
                        viewModel = viewModel,
                        showDiscoverLoading = showDiscoverLoading,
                        hideDiscoverKeyboard = hideDiscoverKeyboard,
                        smartPartyTopic = smartPartyTopic,
                        smartPartyHint = smartPartyHint,
                        smartPartyInputBounds = smartPartyInputBounds,
                        selectedDiscoverAgent = selectedDiscoverAgent,
                    )(this)
                    if (showDiscoverLoading) {
                        item(key = "discover_loading") { DiscoverLoadingItem(this) }
                    }
                }
                // Once the category row reaches the top it stays there while the cards scroll.
                if (categoriesPinned && listState.firstVisibleItemIndex > 0) {
                    Box(Modifier.padding(horizontal = 16.dp)) {
                        DiscoverLanhuCategoryFilterRow(
                            selectedCategory = viewModel.selectedCategory,
                            categories = viewModel.discoverCategories,
                            onCategorySelected = SelectDiscoverCategory(hideDiscoverKeyboard, viewModel),
                        )
                    }
                }
            }
        }
        // Children of the outer Box draw in order, so the tab bar sits above the list, the agent
        // sheet above the tab bar and the plan dialog above everything.
        UniClawBottomNav(
            selectedTab = UniClawTab.DISCOVER,
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp),
            onTabClick = DiscoverTabNavigationHandler(hideDiscoverKeyboard),
        )
        // Setting the holder to an agent opens the sheet; setting it back to null removes it.
        selectedDiscoverAgent.value?.let { agent ->
            DiscoverAgentSheet(agent, viewModel, selectedDiscoverAgent)
        }
        if (viewModel.smartPartyDialogState.isPresented) {
            SmartPartyPlanDialog(viewModel)
        }
    }
}

@Composable
private fun DiscoverTopBar() {
    // The title takes all width left over by the round action at the end, whose click runs
    // ShareAgentNavigation.
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.pages_discover_title),
            modifier = Modifier.weight(1f),
            color = TextPrimary,
            style = discoverTextStyle(22, 30, FontWeight.W600),
        )
        Surface(
            modifier = Modifier.uniclawClickable(shape = RoundedCornerShape(999.dp), onClick = ShareAgentNavigation),
            shape = RoundedCornerShape(999.dp),
            color = TextPrimary,
        ) {
            ComposableSingletonsDiscoverScreenKt16.lambda6()
        }
    }
}

/** The selected agent over a scrim; a chip starts with its prompt, the button without one. */
@Composable
private fun DiscoverAgentSheet(
    agent: DiscoverAgentCard,
    viewModel: DiscoverViewModel,
    selectedDiscoverAgent: androidx.compose.runtime.MutableState<DiscoverAgentCard?>,
) {
    // Remembered per state holder so the same dismiss handler is reused across recompositions.
    val dismiss = remember(selectedDiscoverAgent) { DiscoverAgentDismissHandler(selectedDiscoverAgent) }
    val startWithPrompt = DiscoverAgentPromptHandler(viewModel, agent, selectedDiscoverAgent)
    // Closes the sheet first, then starts the conversation with no prompt.
    val startPlain = {
        dismiss()
        StartDiscoverConversationAction(viewModel, agent)()
    }
    // True while this agent's claim is in progress; it disables the start button so one tap cannot
    // start a second claim.
    val using = viewModel.isClaimingAgent(agent.publicAgentId)
    // While the sheet is composed, system back closes it instead of leaving the screen.
    BackHandler(onBack = dismiss)
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).uniclawClickable(onClick = dismiss)) {
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(UniClawPageStyle.pageBackground, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .uniclawClickable(onClick = {})
                .navigationBarsPadding()
                .padding(16.dp),
        ) {
            DiscoverAgentFeedCard(
                agent = agent,
                using = using,
                onStart = { prompt -> if (prompt == null) startPlain() else startWithPrompt(prompt) },
            )
            Box(
                Modifier
                    .padding(top = 16.dp)
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(DiscoverStartGreen, RoundedCornerShape(999.dp))
                    .uniclawClickable(enabled = agent.enabled && !using, shape = RoundedCornerShape(999.dp), onClick = startPlain),
            ) {
                DiscoverStartConversationLabel()
            }
        }
    }
}

/** Hands the prompt and deploy state to the chat page through the bridge, then opens the chat. */
private fun openDiscoverPersonalChat(target: PendingPersonalChatTarget) {
    // The id is trimmed; a blank id returns before anything is saved or routed.
    val clawId = target.clawId.trim()
    if (clawId.isBlank()) return
    // Prompt and launch state are stored in the bridge before navigating, so they are already
    // there when the chat page opens.
    DiscoverConversationLaunchBridge.savePrompt(target.prompt, clawId)
    DiscoverConversationLaunchBridge.savePublicAgentLaunchState(
        clawId,
        DiscoverConversationLaunchBridge.PublicAgentLaunchState(
            publicAgentId = target.publicAgentId,
            pipelineId = target.pipelineId,
            lobsterStatus = target.lobsterStatus,
            avatar = target.avatar,
        ),
    )
    // Each segment is URI-encoded and a blank name falls back to the id: clawId "a b" with an
    // empty name routes to "pages/chat/a%20b/<lobster type>/a%20b?rawConversationId=a%20b".
    RouterManager.navigate(
        "pages/chat/${Uri.encode(clawId)}/${ConversationType.LOBSTER.value}/${Uri.encode(target.clawName.ifBlank { clawId })}" +
            "?rawConversationId=${Uri.encode(clawId)}",
    )
}

/**
 * Like the personal route but with the group type and no bridge state; the raw id falls back to
 * the trimmed group id when blank.
 */
internal fun openDiscoverGroupChat(target: PendingGroupChatTarget) {
    val groupId = target.groupId.trim()
    if (groupId.isBlank()) return
    RouterManager.navigate(
        "pages/chat/${Uri.encode(groupId)}/${ConversationType.GROUP.value}/${Uri.encode(target.groupName.ifBlank { groupId })}" +
            "?rawConversationId=${Uri.encode(target.rawGroupId.ifBlank { groupId })}",
    )
}
