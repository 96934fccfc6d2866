/*
 * Renders the pin, mute, optional share-agent and search-records rows of the chat settings screen
 * in that order, with a hairline divider after each row except search-records. The pin and mute
 * switches show the Boolean in their state and are disabled while the matching updating flag is
 * true. Their actions receive the scope, api, context and state holders needed for the toggle
 * work. The share row and its divider appear only when canShareCurrentConversationAgent accepts
 * the parsed type and the owned-agent state.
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
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import kotlinx.coroutines.CoroutineScope

/**
 * Callers own every state holder passed in. This composable only reads the checked and enabled
 * flags from them and forwards the holders to the row actions.
 */
@Composable
internal fun ChatSettingsRows(
    conversationId: String,
    parsedType: ConversationType,
    isGroupConversation: Boolean,
    groupNameState: MutableState<String>,
    personalConversationTitleState: MutableState<String>,
    rawConversationId: String,
    isPinnedState: MutableState<Boolean>,
    pinUpdatingState: MutableState<Boolean>,
    scope: CoroutineScope,
    api: ChatApi,
    groupImGroupIdState: MutableState<String>,
    context: Context,
    isMutedState: MutableState<Boolean>,
    muteUpdatingState: MutableState<Boolean>,
    currentConversationOwnedAgentState: MutableState<ClawProfile?>
) {
    SettingsSwitchRow(
        title = stringResource(R.string.pages_chat_top_action_pin_chat),
        checked = isPinnedState.value,
        enabled = !pinUpdatingState.value,
        onCheckedChange = TogglePinAction(
            scope = scope,
            pinUpdatingState = pinUpdatingState,
            conversationId = conversationId,
            rawConversationId = rawConversationId,
            parsedType = parsedType,
            api = api,
            groupImGroupIdState = groupImGroupIdState,
            context = context,
            isPinnedState = isPinnedState
        )
    )
    HorizontalDivider(
        thickness = UniClawPageStyle.hairlineThickness,
        color = UniClawPageStyle.cardItemDivider
    )
    SettingsSwitchRow(
        title = stringResource(R.string.pages_conversation_action_mute),
        checked = isMutedState.value,
        enabled = !muteUpdatingState.value,
        onCheckedChange = ToggleMuteAction(
            scope = scope,
            muteUpdatingState = muteUpdatingState,
            conversationId = conversationId,
            rawConversationId = rawConversationId,
            parsedType = parsedType,
            api = api,
            groupImGroupIdState = groupImGroupIdState,
            context = context,
            isMutedState = isMutedState
        )
    )
    HorizontalDivider(
        thickness = UniClawPageStyle.hairlineThickness,
        color = UniClawPageStyle.cardItemDivider
    )
    // When the check returns false, both the share row and the divider after it are skipped, so no
    // doubled divider is left between mute and search.
    if (canShareCurrentConversationAgent(parsedType, currentConversationOwnedAgentState)) {
        SettingsArrowRow(
            title = stringResource(R.string.pages_discover_share_my_agent),
            onClick = ShareCurrentAgentAction(
                context = context,
                currentConversationOwnedAgentState = currentConversationOwnedAgentState
            )
        )
        HorizontalDivider(
            thickness = UniClawPageStyle.hairlineThickness,
            color = UniClawPageStyle.cardItemDivider
        )
    }
    SettingsArrowRow(
        title = stringResource(R.string.pages_chat_top_action_search_records),
        onClick = remember(
            conversationId,
            parsedType,
            isGroupConversation,
            groupNameState,
            personalConversationTitleState,
            rawConversationId
        ) {
            SearchRecordsAction(
                conversationId = conversationId,
                parsedType = parsedType,
                isGroupConversation = isGroupConversation,
                rawConversationId = rawConversationId,
                groupNameState = groupNameState,
                personalConversationTitleState = personalConversationTitleState
            )
        }
    )
}
