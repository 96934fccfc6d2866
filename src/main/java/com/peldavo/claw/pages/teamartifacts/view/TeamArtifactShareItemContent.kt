/*
 * Renders one share-target row by index from shared Compose state, so changes to the selection,
 * the mode or the sending flag recompose it. Each composition builds a new click handler around
 * the same shared states.
 */
package com.peldavo.claw.pages.teamartifacts.view

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.view.ForwardTargetPickerRow

import kotlinx.coroutines.CoroutineScope

/**
 * 渲染分享目标列表中的一行（在 items 的 itemContent 里调用）。
 */
internal class TeamArtifactShareItemContent(
    private val items: List<TeamArtifactShareTarget>,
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
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items, or this throws.
        val target = items[index]
        // The arguments are passed in this order: the conversation; checked when the target's key
        // is in the selected set; the multi-select mode; enabled only while nothing is sending;
        // the first-row flag; and the last-row flag. The last-row flag is measured against
        // filteredTargets rather than items, so with 3 filtered targets only index 2 counts as
        // last.
        ForwardTargetPickerRow(
            target.conversation,
            selectedTargetKeys.value.contains(target.key),
            multiSelect.value,
            !sending.value,
            index == 0,
            index == filteredTargets.lastIndex,
            TeamArtifactShareTargetClick(
                target = target,
                multiSelect = multiSelect,
                selectedTargetKeys = selectedTargetKeys,
                routeState = routeState,
                context = context,
                sendFailedText = sendFailedText,
                coroutineScope = coroutineScope,
                sending = sending,
                forwardSuccessText = forwardSuccessText,
                chatApi = chatApi,
            ),
        )
    }
}
