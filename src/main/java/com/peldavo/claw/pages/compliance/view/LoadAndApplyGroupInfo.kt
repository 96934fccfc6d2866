/*
 * Fetches the group's info for the current user and copies it into Compose state: name,
 * announcement, IM group id and avatar. It then triggers a member refresh. The avatar step
 * reconciles a locally uploaded avatar URL with the server's value.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi

internal suspend fun loadAndApplyGroupInfo(
    api: ChatApi,
    conversationId: String,
    normalizedConversationTitle: String,
    groupName: MutableState<String>,
    groupAnnouncement: MutableState<String>,
    groupImGroupId: MutableState<String>,
    pendingUploadedGroupAvatarUrl: MutableState<String>,
    groupAvatarUrl: MutableState<String>,
    refreshGroupMembers: (forceRefresh: Boolean) -> Unit,
    forceRefreshMembers: Boolean
) {
    // A failed request gives null info, so the name falls back to the title and other loaded fields stay.
    val info = runCatching { api.getGroupInfo(AuthState.userId(), conversationId) }.getOrNull()
    val resolvedName = info?.name
        ?.takeIf { it.isNotBlank() }
        ?: normalizedConversationTitle
    groupName.value = resolvedName
    if (info != null) {
        groupAnnouncement.value = (info.description ?: "").trim()
        groupImGroupId.value = info.imGroupId?.trim().orEmpty()
    }
    // Uses the trimmed avatarUrl, and falls back to the trimmed avatar field when the first is
    // blank or missing.
    val remoteAvatar = info
        ?.avatarUrl
        ?.trim()
        .orEmpty()
        .ifBlank { info?.avatar?.trim().orEmpty() }
    // While an upload is pending, the remote avatar is applied only once isSameAvatarSourceUrl
    // matches it to the uploaded URL, which also clears the pending value; until then the shown
    // avatar stays.
    if (pendingUploadedGroupAvatarUrl.value.isNotBlank()) {
        if (isSameAvatarSourceUrl(remoteAvatar, pendingUploadedGroupAvatarUrl.value)) {
            groupAvatarUrl.value = remoteAvatar
            pendingUploadedGroupAvatarUrl.value = ""
        }
    } else if (remoteAvatar.isNotBlank()) {
        groupAvatarUrl.value = remoteAvatar
    }
    // This runs even when the info request failed.
    refreshGroupMembers(forceRefreshMembers)
}
