/*
 * Lets the user pick chats and send the published artifact to them. The route state is read once;
 * if there is none, the page closes itself. Cached targets appear first, then six sources load at
 * the same time and replace them, and the merged result is saved back to the cache. The search
 * keyword filters which targets are shown. Selection is kept as a set of target keys, and the send
 * action and list rows get the selected targets plus the shared send state.
 */
package com.peldavo.claw.pages.teamartifacts.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.FixedTopBarPageLayout
import com.peldavo.claw.common.ui.PageTopBar
import com.peldavo.claw.common.ui.UniClawSearchInput
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.ForwardTargetConversationsSnapshot
import com.peldavo.claw.pages.chat.view.forwardConversationKey
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Picks the chats to share the published artifact to: the cached targets first, then the loaded ones. */
@Composable
fun TeamArtifactShareScreen() {
    // remember keeps the first read for the screen's whole life, so a later change in the store
    // cannot swap the artifact. When the read is null, the effect closes the page after
    // composition, and return skips the rest of the UI.
    val routeState = remember { TeamArtifactShareRouteStore.peek() } ?: run {
        LaunchedEffect(Unit) { TeamArtifactShareClosePage() }
        return
    }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val chatApi = remember { ChatApi() }
    val gson = remember { Gson() }
    val userId = remember { AuthState.userId() }
    val snapshot = remember { mutableStateOf<ForwardTargetConversationsSnapshot?>(null) }
    val searchKeyword = remember { TeamArtifactShareSearchKeyword() }
    val selectedTargetKeys = remember { mutableStateOf(emptySet<String>()) }
    val multiSelect = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val sendFailedText = stringResource(R.string.common_share_failed)
    val forwardSuccessText = stringResource(R.string.pages_chat_forward_success)
    // userId is remembered once, so this effect runs a single time for each entry into the screen.
    LaunchedEffect(userId) {
        coroutineScope {
            // Returns null when there is nothing usable; otherwise the cached snapshot shows right
            // away while the six loads run.
            TeamArtifactShareTargetsCacheLoader(gson, userId)(this)?.let { snapshot.value = it }
            // The six async loads overlap, so the wait is about as long as the slowest source,
            // even though the awaits below run in order.
            val conversations = async { loadConversationShareTargets(chatApi) }
            val teams = async { teamsDeferred(chatApi, userId) }
            val lobsters = async { lobstersDeferred(chatApi, userId) }
            val remote = async { remoteConversationsDeferred(chatApi, userId) }
            val friends = async { loadFriendShareTargets(chatApi, userId) }
            val groups = async { loadGroupShareTargets(chatApi, userId) }
            val loaded = buildShareTargetsSnapshot(
                conversations.await(), teams.await(), lobsters.await(), remote.await(), friends.await(), groups.await(),
            )
            // This replaces any cached snapshot shown earlier, and then the same data is written
            // to the cache for the next visit.
            snapshot.value = loaded
            TeamArtifactShareTargetsCacheSaver(gson, userId, loaded)(this)
        }
    }
    // Targets are rebuilt from whichever snapshot is current. Because selection is keyed by
    // forwardConversationKey, it survives the switch from cached to loaded data.
    val targets = snapshot.value?.allConversations.orEmpty().map {
        TeamArtifactShareTarget(forwardConversationKey(it), it, it.clawName, it.lastMessage)
    }
    val keyword = searchKeyword.value.trim()
    val filteredTargets = targets.filter { keyword.isEmpty() || it.title.contains(keyword, ignoreCase = true) }
    // Selected targets are matched against all targets, not the filtered ones, so a chat hidden by
    // the search is still sent to. A key whose chat is no longer in the snapshot drops out.
    val selectedTargets = targets.filter { it.key in selectedTargetKeys.value }
    val sendAction = TeamArtifactShareSendAction(
        selectedTargets, multiSelect, selectedTargetKeys, routeState, context, sendFailedText, coroutineScope,
        sending, forwardSuccessText, chatApi,
    )
    FixedTopBarPageLayout(
        topBar = {
            PageTopBar(
                title = routeState.pickerTitle.ifBlank {
                    // A non-blank pickerTitle wins. Otherwise the title is formatted from the
                    // artifact title, and a blank artifact title falls back to the default.
                    stringResource(
                        R.string.pages_artifact_share_title_format,
                        routeState.title.ifBlank { stringResource(R.string.pages_artifact_share_default_title) },
                    )
                },
                onBackClick = TeamArtifactShareClosePage,
                trailingContent = {
                    TextButton(onClick = sendAction, enabled = !sending.value) {
                        // The button is disabled while sending so a second tap cannot resend. In
                        // multi-select mode it reads as send; otherwise it offers to turn on
                        // multi-select.
                        Text(
                            stringResource(
                                if (multiSelect.value) R.string.pages_chat_forward_send_action else R.string.pages_chat_forward_multi_select,
                            ),
                        )
                    }
                },
            )
        },
    ) {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            UniClawSearchInput(
                value = searchKeyword.value,
                onValueChange = TeamArtifactShareSearchKeywordChange(searchKeyword),
                placeholder = stringResource(R.string.pages_chat_forward_picker_title),
                modifier = Modifier.padding(vertical = 8.dp),
            )
            // The list gets only the filtered targets, together with the same send inputs the
            // top-bar action uses.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                content = TeamArtifactShareListContent(
                    filteredTargets, selectedTargetKeys, multiSelect, sending, routeState, context, sendFailedText,
                    coroutineScope, forwardSuccessText, chatApi,
                ),
            )
        }
    }
}
