/*
 * Handles a tap on one share-target row. It branches on the shared multiSelect state as read at
 * tap time, not at construction.
 */
package com.peldavo.claw.pages.teamartifacts.view

import android.content.Context

import androidx.compose.runtime.MutableState

import com.peldavo.claw.pages.chat.api.ChatApi

import kotlinx.coroutines.CoroutineScope

/**
 * 多选时切换目标的选中状态，否则直接发送给该目标。
 */
internal class TeamArtifactShareTargetClick(
    private val target: TeamArtifactShareTarget,
    private val multiSelect: MutableState<Boolean>,
    private val selectedTargetKeys: MutableState<Set<String>>,
    private val routeState: TeamArtifactShareRouteState,
    private val context: Context,
    private val sendFailedText: String,
    private val coroutineScope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val forwardSuccessText: String,
    private val chatApi: ChatApi,
) : () -> Unit {
    override fun invoke() {
        if (multiSelect.value) {
            // Assigns a new set rather than editing the old one, and that assignment recomposes
            // the rows that read selectedTargetKeys.
            selectedTargetKeys.value = toggleString(selectedTargetKeys.value, target.key)
        } else {
            // Outside multi-select, a tap sends at once to this single target and skips the
            // selection set.
            sendToTargets(
                routeState,
                context,
                sendFailedText,
                coroutineScope,
                sending,
                forwardSuccessText,
                chatApi,
                listOf(target),
            )
        }
    }
}
