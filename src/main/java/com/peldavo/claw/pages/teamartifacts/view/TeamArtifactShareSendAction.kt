/*
 * Drives one button whose result depends on shared state. The first press turns on multi-select, a
 * press with nothing chosen turns it off, and any other press sends the chosen targets.
 */
package com.peldavo.claw.pages.teamartifacts.view

import android.content.Context

import androidx.compose.runtime.MutableState

import com.peldavo.claw.pages.chat.api.ChatApi

import kotlinx.coroutines.CoroutineScope

/**
 * 未开启多选时进入多选；多选且未选中任何目标时退出多选；否则发送给已选目标。
 */
internal class TeamArtifactShareSendAction(
    private val selectedTargets: List<TeamArtifactShareTarget>,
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
        if (!multiSelect.value) {
            multiSelect.value = true
            // Clears leftover keys on entry, so the next press with nothing picked exits rather
            // than sends.
            selectedTargetKeys.value = emptySet()
        } else if (selectedTargetKeys.value.isEmpty()) {
            multiSelect.value = false
        } else {
            // Sends selectedTargets, the list captured at construction rather than one rebuilt
            // from selectedTargetKeys, so the two must agree when this handler is created.
            sendToTargets(
                routeState,
                context,
                sendFailedText,
                coroutineScope,
                sending,
                forwardSuccessText,
                chatApi,
                selectedTargets,
            )
        }
    }
}
