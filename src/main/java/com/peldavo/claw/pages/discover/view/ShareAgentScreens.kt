package com.peldavo.claw.pages.discover.view

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.common.router.RoutePath
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.pages.discover.viewmodel.DiscoverShareAgentLaunchBridge
import com.peldavo.claw.pages.discover.viewmodel.DiscoverShareAgentLaunchRequest
import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

/** Opens the publish page of one of my agents. */
internal fun navigateToShareAgentDetail(agentId: String) {
    if (agentId.isBlank()) return
    RouterManager.navigate("${RoutePath.DISCOVER_SHARE_AGENT_DETAIL}/${Uri.encode(agentId)}")
}

/** A share request handed over while the page is open (e.g. from adopting a new agent). */
internal fun openShareAgentRequest(viewModel: DiscoverViewModel, request: DiscoverShareAgentLaunchRequest) {
    viewModel.openShareAgentDialog(request)
}

/** Shows the view model's errors, and its submit message once, leaving the page after it. */
@Composable
private fun ShareAgentMessages(viewModel: DiscoverViewModel, onSubmitted: () -> Unit) {
    val context = LocalContext.current
    LaunchedEffect(viewModel) { viewModel.errorMessage.collect { UniClawToast.show(context, it) } }
    val submitMessage = viewModel.submitMessage
    LaunchedEffect(submitMessage) {
        if (submitMessage.isNotBlank()) {
            UniClawToast.show(context, submitMessage)
            viewModel.consumeSubmitMessage()
            onSubmitted()
        }
    }
}

/**
 * "Share my agent": pick one of my ready agents, then publish it from its detail page. A pending
 * request from the share bridge is taken first; later ones arrive while the page is open.
 */
@Composable
fun ShareAgentScreen(
    onBack: () -> Unit = ShareAgentBackAction,
    onOpenAgentDetail: (String) -> Unit = ::navigateToShareAgentDetail,
    viewModel: DiscoverViewModel = viewModel(),
) {
    LaunchedEffect(viewModel) {
        viewModel.openShareAgentDialog(DiscoverShareAgentLaunchBridge.consumePending() ?: DiscoverShareAgentLaunchRequest())
        DiscoverShareAgentLaunchBridge.observeRequests().collect(ShareAgentRequestCollector(viewModel))
    }
    ShareAgentMessages(viewModel, onBack)
    ShareAgentSheet(
        state = viewModel.shareDialogState,
        onClose = {
            viewModel.closeShareAgentDialog()
            onBack()
        },
        onCreateAgent = ShareAgentCreateThenShareAction(viewModel),
        onSelectAgent = ShareAgentSelectAction(viewModel),
        onNext = { onOpenAgentDetail(viewModel.shareDialogState.selectedAgentId.trim()) },
        onBack = viewModel::backToShareAgentSelection,
        onDescriptionChange = ShareAgentScreenDescriptionChange(viewModel),
        onQuickCommandChange = ShareAgentScreenQuickCommandChange(viewModel),
        onSubmit = ShareAgentScreenSubmit(viewModel),
    )
}

/**
 * Publishes one agent: a description and up to three quick commands; an agent already published
 * is updated. A request waiting in the bridge for this agent (a just-created one) is used first.
 */
@Composable
fun ShareAgentDetailScreen(agentId: String, discoverViewModel: DiscoverViewModel = viewModel()) {
    LaunchedEffect(agentId) {
        val request = DiscoverShareAgentLaunchBridge.consumePendingForAgent(agentId)
        if (request != null) {
            discoverViewModel.openShareAgentDialog(request)
        } else {
            discoverViewModel.openShareAgentDetails(agentId)
        }
    }
    ShareAgentMessages(discoverViewModel, RouterManager::back)
    ShareAgentDetailsPage(
        state = discoverViewModel.shareDialogState,
        onBack = ShareAgentCloseAction(discoverViewModel),
        onDescriptionChange = ShareAgentDetailDescriptionChange(discoverViewModel),
        onQuickCommandChange = ShareAgentDetailQuickCommandChange(discoverViewModel),
        onSubmit = ShareAgentDetailSubmit(discoverViewModel),
    )
}
