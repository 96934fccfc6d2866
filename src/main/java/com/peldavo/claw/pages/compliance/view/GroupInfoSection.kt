/*
 * Renders the group name row and the group avatar row for a conversation's settings. The rename
 * click checks, in order, that the conversation is a group, that the user can manage it and that a
 * group id can be derived, and only then asks ChatGroupRenameHost to open the rename dialog. The
 * avatar click only sets showAvatarSourceDialog for the caller to act on.
 */
package com.peldavo.claw.pages.compliance.view

import android.app.Application
import android.widget.Toast

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawPageStyle

import org.koin.core.context.GlobalContext

/**
 * 群信息区块，展示群名称和群头像，并承接群信息相关的点击入口。
 */
@Composable
internal fun GroupInfoSection(
    isGroupConversation: Boolean,
    canManageGroup: State<Boolean>,
    conversationId: String,
    groupName: MutableState<String>,
    conversationTitle: String,
    avatarUpdating: MutableState<Boolean>,
    showAvatarSourceDialog: MutableState<Boolean>,
    rawConversationId: String,
    groupImGroupId: MutableState<String>,
    groupAvatarUrlForRow: State<String>,
    groupAnnouncement: MutableState<String>,
) {
    val groupRename = stringResource(R.string.pages_chat_group_rename)
    val groupNameText = groupName.value
    // canManageGroup is read through .value at click time, so the current permission applies even
    // though the lambda is kept across recompositions.
    val onRenameClick = remember(isGroupConversation, canManageGroup, conversationId, groupName, conversationTitle) {
        {
            if (isGroupConversation) {
                val gid = normalizeChatGroupIdForChatGroupApi(conversationId)
                // Permission is checked before gid, so a user who cannot manage the group gets the
                // owner-only toast even when no group id could be derived.
                if (!canManageGroup.value) {
                    Toast.makeText(
                        GlobalContext.get().get<Application>(),
                        "仅群主可修改群名称",
                        Toast.LENGTH_SHORT,
                    ).show()
                } else if (gid != null) {
                    // Example: groupName "  " and conversationTitle " Team " give the dialog an
                    // initial value of "Team".
                    val initial = groupName.value.trim().ifBlank { conversationTitle.trim() }
                    ChatGroupRenameHost.requestRenameDialog(gid, initial)
                } else {
                    Toast.makeText(
                        GlobalContext.get().get<Application>(),
                        "无法识别群信息",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
    }
    SettingsArrowRow(
        title = groupRename,
        value = groupNameText,
        onClick = onRenameClick,
    )

    HorizontalDivider(
        thickness = UniClawPageStyle.hairlineThickness,
        color = UniClawPageStyle.cardItemDivider,
    )
    val changeAvatarLabel = stringResource(R.string.pages_chat_group_change_avatar)
    // 群名为空时退回会话标题
    val conversationDisplayTitle = groupName.value.ifBlank { conversationTitle }
    val conversationAvatarUrl = groupAvatarUrlForRow.value
    // 头像更新中时禁用入口
    val avatarChangeEnabled = !avatarUpdating.value
    SettingsAvatarRow(
        title = changeAvatarLabel,
        conversationTitle = conversationDisplayTitle,
        avatarUrl = conversationAvatarUrl,
        enabled = avatarChangeEnabled,
        onClick = remember(avatarUpdating, showAvatarSourceDialog) {
            {
                // The click re-checks avatarUpdating, so the dialog flag is not set while an
                // update is pending, in addition to the row being passed enabled = false.
                if (!avatarUpdating.value) {
                    showAvatarSourceDialog.value = true
                }
            }
        },
    )
}
