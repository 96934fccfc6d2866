/*
 * Handles the current user's claw profiles during group metadata loading. After the same token and
 * conversation guards, it syncs the local main agent from the profiles and stores one set of
 * identity keys built from each profile's id and bot id.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import kotlin.jvm.internal.Lambda

internal class ChatViewModelLoadGroupMeta4(
    private val requestToken: Long,
    private val viewModel: ChatViewModel,
    private val groupId: String
) : Lambda<Unit>(1), Function1<List<ClawProfile>, Unit> {

    override fun invoke(lobsters: List<ClawProfile>) {
        if (requestToken != viewModel.groupMetaLoadToken) return
        if (groupId != viewModel.state.conversationId) return
        MainAgentSupport.syncLocalMainAgentFromProfiles(lobsters)
        viewModel.currentUserLobsterIds = lobsters
            .flatMap { profile -> viewModel.buildIdentityKeyCandidates(profile.id, profile.botId) }
            .toSet()
    }
}
