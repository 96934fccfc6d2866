/*
 * Compose rows for the chat settings page and the actions behind them. The rows wrap
 * SecondaryEntryRow or the danger button with the page's label style, and those that take enabled
 * drop clicks while it is false. The navigation helpers read the current values of the states
 * passed to them at call time, URL-encode each id and text, and hand a route string to
 * RouterManager. Several of them return at once for the wrong kind of chat or a missing right. The
 * overlay openers clear the overlay's keyword and selection before raising its visibility flag.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.SecondaryEntryRow
import com.peldavo.claw.common.ui.UniClawDangerEntryButton
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import java.net.URLEncoder

// Rows and navigations of the chat settings page (its screen waits for the chat layer).

/** 聊天设置的箭头入口行，可带右侧取值。 */
@Composable
internal fun SettingsArrowRow(
    title: String,
    value: String = "",
    onClick: () -> Unit,
) {
    // value defaults to empty and is shown in the secondary text color; the three entry rows here
    // share a 16 W400 label.
    SecondaryEntryRow(
        label = title,
        onClick = onClick,
        value = value,
        valueColor = UniClawDesignSpec.Colors.textSecondary,
        labelFontSize = 16.dpText,
        labelFontWeight = androidx.compose.ui.text.font.FontWeight.W400,
    )
}

/** 聊天设置的开关行；enabled 为 false 时开关不可点（请求进行中）。 */
@Composable
internal fun SettingsSwitchRow(
    title: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Both the row tap and the Switch report the new value, so a caller toggles the same way from
    // either; enabled = false also greys out the Switch itself.
    SecondaryEntryRow(
        label = title,
        onClick = { if (enabled) onCheckedChange(!checked) },
        showArrow = false,
        labelFontSize = 16.dpText,
        labelFontWeight = androidx.compose.ui.text.font.FontWeight.W400,
        trailingContent = {
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled,
                colors = SwitchDefaults.colors(checkedTrackColor = UniClawDesignSpec.Colors.brandGreen),
            )
        },
    )
}

/** 群头像入口行：右侧显示当前群头像。 */
@Composable
internal fun SettingsAvatarRow(
    title: String,
    conversationTitle: String,
    avatarUrl: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Taps are dropped while enabled is false; the avatar is drawn at a fixed 32dp from avatarUrl,
    // with conversationTitle as its label.
    SecondaryEntryRow(
        label = title,
        onClick = { if (enabled) onClick() },
        labelFontSize = 16.dpText,
        labelFontWeight = androidx.compose.ui.text.font.FontWeight.W400,
        trailingContent = {
            AvatarView(
                label = conversationTitle,
                isClaw = false,
                size = 32.dp,
                modifier = Modifier.size(32.dp),
                avatarUrl = avatarUrl,
                avatarRole = com.peldavo.claw.common.ui.AvatarRole.GROUP,
            )
        },
    )
}

/** 解散或退出群聊的危险操作行。 */
@Composable
internal fun DangerActionRow(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Taps are dropped while enabled is false; the 12dp top padding sets the button apart from the
    // card above.
    UniClawDangerEntryButton(
        text = text,
        onClick = { if (enabled) onClick() },
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
    )
}

/**
 * This is form encoding, so a space becomes '+' and a slash becomes '%2F': "a b/c" gives
 * "a+b%2Fc".
 */
private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

/**
 * Opens the report flow for this chat; the title is the group name for a group, else the peer's.
 */
internal fun navigateToReportReason(
    conversationId: String,
    parsedType: ConversationType,
    isGroupConversation: Boolean,
    groupNameState: MutableState<String>,
    personalConversationTitleState: MutableState<String>,
) {
    // Both states are read once, here; the title is trimmed only when it is placed in the route.
    val title = if (isGroupConversation) groupNameState.value else personalConversationTitleState.value
    RouterManager.navigate(
        "pages/chat/report/reason?conversationId=${encode(conversationId)}" +
            "&conversationType=${encode(parsedType.value)}" +
            "&conversationTitle=${encode(title.trim())}"
    )
}

internal fun navigateToSearchRecords(
    conversationId: String,
    parsedType: ConversationType,
    isGroupConversation: Boolean,
    rawConversationId: String,
    groupNameState: MutableState<String>,
    personalConversationTitleState: MutableState<String>,
) {
    val title = if (isGroupConversation) groupNameState.value else personalConversationTitleState.value
    // entry=settings marks where the search page was opened from, and the raw id travels alongside
    // the conversation id.
    RouterManager.navigate(
        "pages/chat/search/${encode(conversationId)}?conversationType=${encode(parsedType.value)}" +
            "&conversationTitle=${encode(title.trim())}&rawConversationId=${encode(rawConversationId)}&entry=settings"
    )
}

/** Only a group whose name this user may change opens the rename page. */
internal fun navigateToGroupRename(
    isGroupConversation: Boolean,
    conversationId: String,
    canManageGroupState: State<Boolean>,
    groupNameState: MutableState<String>,
    conversationTitle: String,
) {
    // Does nothing for a one-to-one chat or for a user without the manage right, so callers need
    // no check of their own.
    if (!isGroupConversation || !canManageGroupState.value) return
    // The trimmed group name, or the trimmed route title when the name is blank: "  " and " Team "
    // give "Team".
    val initial = groupNameState.value.trim().ifBlank { conversationTitle.trim() }
    RouterManager.navigate("pages/group/rename/${encode(conversationId)}?groupName=${encode(initial)}")
}

/** The group owner's page of the group's admins. */
internal fun navigateToGroupAdmins(conversationId: String, title: String, rawConversationId: String) =
    RouterManager.navigate("pages/group/admins/${encode(conversationId)}/${encode(title)}?rawConversationId=${encode(rawConversationId)}")

/** A one-to-one chat opens its peer's detail page. */
internal fun navigateToFriendDetail(
    isGroupConversation: Boolean,
    conversationId: String,
    personalConversationTitleState: MutableState<String>,
    personalConversationRemarkState: MutableState<String>,
) {
    if (isGroupConversation) return
    // The name and remark go as they are, untrimmed, and isFriend is always 1.
    RouterManager.navigate(
        "pages/friend/detail/${encode(conversationId)}?memberName=${encode(personalConversationTitleState.value)}" +
            "&memberRemark=${encode(personalConversationRemarkState.value)}&isFriend=1"
    )
}

/** From a one-to-one chat, group creation starts with the peer already selected. */
internal fun navigateToCreateGroupFromPersonalChat(
    isGroupConversation: Boolean,
    conversationId: String,
) {
    if (isGroupConversation) return
    // In a one-to-one chat the conversation id is the peer's id, which the create page receives as
    // its selected user.
    RouterManager.navigate("pages/group/create?selectedUserId=${encode(conversationId)}")
}

/** Opens the invite overlay of a group with an empty search and selection. */
internal fun openInviteOverlay(
    isGroupConversation: Boolean,
    inviteKeywordState: MutableState<String>,
    selectedInviteIdsState: MutableState<Set<String>>,
    showInviteOverlayState: MutableState<Boolean>,
) {
    if (!isGroupConversation) return
    // Clearing these first means the overlay never opens with an earlier search or ticks; a
    // one-to-one chat leaves all three states alone.
    inviteKeywordState.value = ""
    selectedInviteIdsState.value = emptySet()
    showInviteOverlayState.value = true
}

/** Opens the remove overlay, only for someone allowed to remove members. */
internal fun openRemoveOverlay(
    isGroupConversation: Boolean,
    canRemoveMembersState: State<Boolean>,
    removeKeywordState: MutableState<String>,
    selectedRemoveIdsState: MutableState<Set<String>>,
    showRemoveOverlayState: MutableState<Boolean>,
) {
    // Both checks must pass; otherwise no state changes and nothing opens.
    if (!isGroupConversation || !canRemoveMembersState.value) return
    removeKeywordState.value = ""
    selectedRemoveIdsState.value = emptySet()
    showRemoveOverlayState.value = true
}
