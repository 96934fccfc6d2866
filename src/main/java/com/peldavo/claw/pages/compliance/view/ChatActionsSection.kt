/*
 * Builds the conversation settings block of pin and mute switches, a search-records entry and, for
 * a non-blank current user, a group invite share entry, separated by hairline dividers. Each
 * switch reads its current value and an updating flag from caller-owned MutableState holders, and
 * hands the new checked value to togglePin or toggleMute along with those same holders, so the
 * helpers receive the caller's own state. The scope, api and context passed in are only forwarded
 * to the helpers, and this composable launches no coroutine itself.
 */
package com.peldavo.claw.pages.compliance.view

import android.content.Context

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.ConversationType

import kotlinx.coroutines.CoroutineScope

/**
 * 会话功能区，聚合置顶、免打扰、消息搜索和群邀请按钮等开关入口。
 */
@Composable
internal fun ChatActionsSection(
    conversationId: String,
    parsedType: ConversationType,
    isGroupConversation: Boolean,
    groupName: MutableState<String>,
    personalConversationTitle: MutableState<String>,
    rawConversationId: String,
    currentUserId: String,
    isPinned: MutableState<Boolean>,
    pinUpdating: MutableState<Boolean>,
    scope: CoroutineScope,
    api: ChatApi,
    groupImGroupId: MutableState<String>,
    context: Context,
    isMuted: MutableState<Boolean>,
    muteUpdating: MutableState<Boolean>,
    groupInviteShareLink: MutableState<String>,
    showGroupInviteShareSheet: MutableState<Boolean>,
) {
    // The switch shows isPinned and is passed enabled = false while pinUpdating is true; the
    // tapped value arrives as target, so tapping the switch on an unpinned chat calls togglePin
    // with target = true.
    SettingsSwitchRow(
        title = stringResource(R.string.pages_chat_top_action_pin_chat),
        checked = isPinned.value,
        enabled = !pinUpdating.value,
        onCheckedChange = { checked ->
            togglePin(
                scope = scope,
                pinUpdatingState = pinUpdating,
                conversationId = conversationId,
                rawConversationId = rawConversationId,
                parsedType = parsedType,
                api = api,
                groupImGroupIdState = groupImGroupId,
                context = context,
                isPinnedState = isPinned,
                target = checked,
            )
        },
    )
    HorizontalDivider(
        thickness = UniClawPageStyle.hairlineThickness,
        color = UniClawPageStyle.cardItemDivider,
    )
    // Mirrors the pin row using the mute holders: a true muteUpdating gives enabled = false, and
    // the new checked value is forwarded to toggleMute as target.
    SettingsSwitchRow(
        title = stringResource(R.string.pages_conversation_action_mute),
        checked = isMuted.value,
        enabled = !muteUpdating.value,
        onCheckedChange = { checked ->
            toggleMute(
                scope = scope,
                muteUpdatingState = muteUpdating,
                conversationId = conversationId,
                rawConversationId = rawConversationId,
                parsedType = parsedType,
                api = api,
                groupImGroupIdState = groupImGroupId,
                context = context,
                isMutedState = isMuted,
                target = checked,
            )
        },
    )
    HorizontalDivider(
        thickness = UniClawPageStyle.hairlineThickness,
        color = UniClawPageStyle.cardItemDivider,
    )
    val searchRecordsLabel = stringResource(R.string.pages_chat_top_action_search_records)
    // The click lambda is kept across recompositions and rebuilt only when a key changes; the
    // groupName and personalConversationTitle keys are the state holders themselves, so edits to
    // their values do not rebuild it.
    val onSearchRecords = remember(
        conversationId,
        parsedType,
        isGroupConversation,
        groupName,
        personalConversationTitle,
        rawConversationId,
    ) {
        {
            // Passes the title holders rather than their current strings, together with both
            // conversationId and rawConversationId.
            navigateToSearchRecords(
                conversationId = conversationId,
                parsedType = parsedType,
                isGroupConversation = isGroupConversation,
                rawConversationId = rawConversationId,
                groupNameState = groupName,
                personalConversationTitleState = personalConversationTitle,
            )
        }
    }
    SettingsArrowRow(
        title = searchRecordsLabel,
        onClick = onSearchRecords,
    )

    // A blank or whitespace-only currentUserId hides both this divider and the invite entry; the
    // entry is shown for group and non-group conversations alike, and isGroupConversation is
    // passed on to openGroupInviteShareSheet.
    if (currentUserId.isNotBlank()) {
        HorizontalDivider(
            thickness = UniClawPageStyle.hairlineThickness,
            color = UniClawPageStyle.cardItemDivider,
        )
        SettingsArrowRow(
            title = stringResource(R.string.pages_chat_group_invite_share_entry),
            onClick = {
                openGroupInviteShareSheet(
                    isGroupConversation = isGroupConversation,
                    currentUserId = currentUserId,
                    scope = scope,
                    context = context,
                    conversationId = conversationId,
                    rawConversationId = rawConversationId,
                    groupImGroupId = groupImGroupId,
                    api = api,
                    groupInviteShareLink = groupInviteShareLink,
                    showGroupInviteShareSheet = showGroupInviteShareSheet,
                )
            },
        )
    }
}
