package com.peldavo.claw.pages.teamartifacts.view

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.chat.api.ChatApi
import kotlinx.coroutines.CoroutineScope

/** 共享：分享目标列表（单选/多选）。 */
private class TeamArtifactShareListContent(
    private val filteredTargets: List<TeamArtifactShareTarget>,
    private val selectedTargetKeys: MutableState<Set<String>>,
    private val multiSelect: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val routeState: TeamArtifactShareRouteState,
    private val context: Context,
    private val sendFailedText: String,
    private val coroutineScope: CoroutineScope,
    private val forwardSuccessText: String,
    private val chatApi: ChatApi,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Count, key, contentType and item content all index the same filteredTargets list, so
        // they stay in step. When TeamArtifactShareIndexedKeyFunction is null, the key is null and
        // rows are keyed by position. Rows then lose their identity whenever filtering reorders
        // them.
        lazyColumn.items(
            count = filteredTargets.size,
            key = TeamArtifactShareIndexedKeyFunction?.let { TeamArtifactShareIndexedKey(it, filteredTargets) },
            contentType = TeamArtifactShareContentType(filteredTargets),
            itemContent =
                TeamArtifactShareItem(
                    filteredTargets = filteredTargets,
                    selectedTargetKeys = selectedTargetKeys,
                    multiSelect = multiSelect,
                    sending = sending,
                    routeState = routeState,
                    context = context,
                    sendFailedText = sendFailedText,
                    coroutineScope = coroutineScope,
                    forwardSuccessText = forwardSuccessText,
                    chatApi = chatApi,
                ),
        )
    }
}
