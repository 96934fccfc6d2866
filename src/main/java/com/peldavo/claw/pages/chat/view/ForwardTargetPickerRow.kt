/*
 * Renders one conversation as a row in a grouped card for choosing where to forward, with corners
 * rounded by the row's place in the list. The row takes its display name and avatar role from the
 * Conversation. toForwardTargetAvatarRole maps the conversation type, plus the signed-in claw id
 * from AuthState, to an avatar style. Callers pass first and last so that adjacent rows join into
 * one card. Each row except the last draws a divider below itself.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.UniClawSelectionCheck
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.isForwardTargetLobsterConversation
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType

@Composable
fun ForwardTargetPickerRow(
    conversation: Conversation,
    selected: Boolean,
    multiSelect: Boolean,
    enabled: Boolean,
    first: Boolean,
    last: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only the outer corners are rounded, so a row that is both first and last (a one-item list)
    // gets all four 16dp corners, while middle rows are square.
    val rowShape = RoundedCornerShape(
        topStart = if (first) 16.dp else 0.dp,
        topEnd = if (first) 16.dp else 0.dp,
        bottomEnd = if (last) 16.dp else 0.dp,
        bottomStart = if (last) 16.dp else 0.dp
    )
    val fallbackName = conversation.id.trim()
    // Both values are trimmed, so a clawName of only spaces falls back to the trimmed id rather
    // than showing blank text.
    val displayName = conversation.clawName.trim().ifEmpty { fallbackName }
    val avatarRole = conversation.toForwardTargetAvatarRole()

    // Clipping the column to rowShape keeps the card background inside the rounded corners, and
    // the same shape is passed to uniclawClickable so the press feedback follows it too.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(UniClawPageStyle.cardBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .uniclawClickable(
                    enabled = enabled,
                    shape = rowShape,
                    onClick = onClick
                )
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            AvatarView(
                label = displayName,
                isClaw = avatarRole == AvatarRole.LOBSTER,
                avatarRole = avatarRole,
                size = 36.dp,
                avatarUrl = conversation.clawAvatar,
                fallbackLabel = displayName.take(1).ifBlank { "?" }
            )
            Text(
                text = displayName,
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        start = 12.dp,
                        end = if (multiSelect) 12.dp else 0.dp
                    ),
                color = UniClawDesignSpec.Colors.textPrimary,
                style = TextStyle(
                    fontSize = 16.dpText,
                    fontWeight = FontWeight.W400,
                    lineHeight = 26.dpText,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // selected is shown only in multi-select mode and is ignored otherwise.
            if (multiSelect) {
                UniClawSelectionCheck(
                    selected = selected,
                    size = 24.dp
                )
            }
        }
        if (!last) {
            HorizontalDivider(
                modifier = Modifier.padding(
                    start = 64.dp,
                    end = 16.dp
                ),
                thickness = UniClawPageStyle.hairlineThickness,
                color = UniClawPageStyle.cardItemDivider
            )
        }
    }
}

internal fun Conversation.toForwardTargetAvatarRole(): AvatarRole {
    // This when is an expression and must be exhaustive, so adding a ConversationType entry means
    // adding a branch here.
    return when (conversationType) {
        ConversationType.GROUP -> AvatarRole.GROUP
        ConversationType.LOBSTER -> {
            // A LOBSTER conversation is shown with the lobster avatar only when this check passes
            // for the current claw id, and otherwise it falls back to the user avatar.
            if (isForwardTargetLobsterConversation(this, AuthState.clawId())) {
                AvatarRole.LOBSTER
            } else {
                AvatarRole.USER
            }
        }
    }
}
