/*
 * Shows one team on its own page: a header with its members, and a bottom button that runs the
 * team's primary action. It reads the team from the Discover view model's list by trimmed id,
 * refreshing the list only if it is empty. As on Discover, a posted group target is popped off the
 * view model and routed to its chat. The captured Discover backdrop, when present, is drawn behind
 * everything.
 */
package com.peldavo.claw.pages.discover.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.ui.theme.uniclawPageBackground
import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel
import com.peldavo.claw.pages.discover.viewmodel.TeamPrimaryActionState

/**
 * One AI group or team template of Discover: its members, and the action that claims it or opens
 * its group chat. Drawn over the blurred Discover backdrop when one was captured.
 */
@Composable
fun ShareTeamDetailScreen(
    teamId: String,
    onBack: () -> Unit = TeamDetailBackAction,
    viewModel: DiscoverViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Keyed on Unit, so it is set up once when the page enters and disposed when it leaves.
    DisposableEffect(Unit, effect = TeamDetailBackdropEffect)
    LaunchedEffect(viewModel) {
        // Only an empty list triggers a refresh, so arriving from Discover reuses the teams
        // already loaded.
        if (viewModel.agentTeams.isEmpty()) viewModel.refresh()
    }
    LaunchedEffect(viewModel) { viewModel.errorMessage.collect { UniClawToast.show(context, it) } }
    val groupTarget = viewModel.pendingGroupChatTarget
    LaunchedEffect(groupTarget) {
        // Popping clears the target, so one posted target opens its chat at most once.
        if (groupTarget != null) viewModel.popPendingGroupChatTarget()?.let(::openDiscoverGroupChat)
    }
    // Both sides are trimmed, so stray spaces in the route id or the team data do not stop the
    // match.
    val team = viewModel.agentTeams.firstOrNull { it.id.trim() == teamId.trim() }
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().uniclawPageBackground()) {
        // Drawn first, so it lies under the bar and list; with no captured bitmap nothing is drawn
        // here.
        DiscoverBackdropCache.bitmap?.let { backdrop ->
            Image(backdrop.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            GroupStylePageTopBar(title = team?.name.orEmpty(), onBackClick = onBack)
            // Shown both while teams are still loading and when no team matches the id.
            if (team == null) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    ComposableSingletonsDiscoverScreenKt15.lambda5()
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(16.dp),
                    content = AgentTeamDetailSheetItems(team),
                )
                val state = viewModel.teamPrimaryActionState(team)
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(16.dp)
                        .uniclawClickable(
                            enabled = team.enabled && state != TeamPrimaryActionState.CREATING,
                            shape = RoundedCornerShape(999.dp),
                            onClick = TeamPrimaryAction(viewModel, team),
                        ),
                    shape = RoundedCornerShape(999.dp),
                    color = Color(0xFF46C11B),
                ) {
                    // Entering the chat has its own fixed label; every other state takes its text
                    // from teamPrimaryActionText with the claim-failure flag.
                    if (state == TeamPrimaryActionState.ENTER_CHAT) {
                        ComposableSingletonsDiscoverScreenKt11.lambda19()
                    } else {
                        ButtonLabel(teamPrimaryActionText(state, viewModel.isTeamClaimFailed(team.id)), Color.White)()
                    }
                }
            }
        }
    }
}
