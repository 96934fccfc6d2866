package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.pages.chat.model.GroupInviteCardPayload

// Group invite bubble card: its title, inviter line, group avatar,
// and an optional AI-generated disclaimer, with optional click handlers.

@Composable
private fun GroupInviteBubbleCard(
    payload: GroupInviteCardPayload,
    onClick: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    showAiGeneratedDisclaimer: Boolean = false,
) {
    val shape = RoundedCornerShape(16.dp)
    var cardModifier: Modifier = Modifier
    // Both handlers use combinedClickable and a tap alone uses plain clickable. With neither
    // handler the card stays non-interactive.
    if (onClick != null && onLongPress != null) {
        cardModifier = cardModifier.combinedClickable(onClick = onClick, onLongClick = onLongPress)
    } else if (onClick != null) {
        cardModifier = cardModifier.clickable(onClick = onClick)
    } else if (onLongPress != null) {
        // combinedClickable needs an onClick, so a no-op is passed when only a long-press handler
        // exists; taps then do nothing but still count as clicks.
        cardModifier = cardModifier.combinedClickable(onClick = {}, onLongClick = onLongPress)
    }
    // Names that are empty or only whitespace fall back to the localized placeholder, so the title
    // row is never empty.
    val groupName = payload.groupName.trim().ifBlank { stringResource(R.string.pages_group_invite_group_fallback) }
    val inviterName = payload.inviterName.trim()
    // A blank inviter switches to the generic description rather than formatting an empty name
    // into the text.
    val inviterLine = if (inviterName.isNotBlank()) {
        stringResource(R.string.pages_group_invite_card_desc_with_name, inviterName)
    } else {
        stringResource(R.string.pages_group_invite_card_desc)
    }
    Column(
        modifier = cardModifier
            .widthIn(min = 250.dp, max = 278.dp)
            .clip(shape)
            .background(UniClawDesignSpec.Colors.bgSurface)
            .border(0.5.dp, UniClawDesignSpec.Colors.borderDefault, shape)
            .padding(start = 16.dp, top = 16.dp, end = 14.dp, bottom = if (showAiGeneratedDisclaimer) 12.dp else 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets this column fill what the 12dp spacer and 46dp avatar leave. For
            // example, 250–278dp minus 30dp horizontal padding minus 58dp gives 162–190dp for the
            // texts.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = groupName,
                    color = UniClawDesignSpec.Colors.textPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = getDpText(16),
                        fontWeight = FontWeight.W600,
                        lineHeight = getDpText(24),
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
                Text(
                    text = inviterLine,
                    modifier = Modifier.padding(top = 10.dp),
                    color = UniClawDesignSpec.Colors.textSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = TextStyle(
                        fontSize = getDpText(14),
                        fontWeight = FontWeight.W400,
                        lineHeight = getDpText(24),
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // The avatar uses the first character of the already-trimmed group name, with its own
            // fallback if that character is blank.
            AvatarView(
                displayName = groupName.take(1).ifBlank { stringResource(R.string.common_avatar_fallback_group) },
                remoteEnabled = false,
                size = 46.dp,
                avatarUriOverride = payload.groupAvatar,
                contentDescription = groupName.take(1).ifBlank { stringResource(R.string.common_avatar_fallback_group) },
                role = AvatarRole.GROUP,
            )
        }
        if (showAiGeneratedDisclaimer) {
            ChatAiGeneratedDisclaimer(modifier = Modifier.padding(top = 8.dp))
        }
    }
}
