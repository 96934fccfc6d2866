package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.pages.chat.model.ArtifactSharePayload
import com.peldavo.claw.pages.chat.model.FileMeta

/**
 * Bubble preview of a forwarded chat record: a title, up to three sender lines, a footer, and an
 * optional AI-generated disclaimer.
 */
@Composable
private fun ForwardRecordBubbleCard(
    card: ForwardRecordCard,
    onClick: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    showAiGeneratedDisclaimer: Boolean = false,
) {
    // Picks the gesture modifier from whichever callbacks are set. With neither set, the card
    // takes no input.
    val clickable = if (onClick != null && onLongPress != null) {
        Modifier.combinedClickable(onClick = onClick, onLongClick = onLongPress)
    } else if (onClick != null) {
        Modifier.clickable(onClick = onClick)
    } else if (onLongPress != null) {
        // combinedClickable always needs an onClick, so an empty one lets a long press work
        // without adding any tap action.
        Modifier.combinedClickable(onClick = {}, onLongClick = onLongPress)
    } else {
        Modifier
    }
    // The width stays between 240 and 286 dp whatever the text length, so long titles ellipsize
    // rather than widen the bubble.
    Column(
        modifier = clickable
            .widthIn(min = 240.dp, max = 286.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(UniClawDesignSpec.Colors.bgSurface)
            .border(0.5.dp, UniClawDesignSpec.Colors.borderDefault, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = card.title,
            color = UniClawDesignSpec.Colors.textPrimary,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(
                fontSize = getDpText(14),
                fontWeight = FontWeight.W500,
                lineHeight = getDpText(22),
            ),
        )
        // Previews at most the first three items, one ellipsized line each. Fewer items give fewer
        // lines, and an empty list shows only the title and footer.
        card.items.take(3).forEach { item ->
            Text(
                text = "${item.senderName}: ${item.summary}",
                modifier = Modifier.padding(top = 3.dp),
                color = UniClawDesignSpec.Colors.textSecondary,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = TextStyle(
                    fontSize = getDpText(12),
                    fontWeight = FontWeight.W400,
                    lineHeight = getDpText(20),
                ),
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(top = 8.dp),
            color = UniClawDesignSpec.Colors.borderDefault,
            thickness = 0.5.dp,
        )
        Text(
            text = stringResource(R.string.pages_chat_forward_record_footer),
            modifier = Modifier.padding(top = 6.dp),
            color = UniClawDesignSpec.Colors.textSecondary,
            style = TextStyle(
                fontSize = getDpText(12),
                fontWeight = FontWeight.W400,
                lineHeight = getDpText(16),
            ),
        )
        if (showAiGeneratedDisclaimer) {
            ChatAiGeneratedDisclaimer(
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

/**
 * Shows a shared artifact through the file bubble, with copying of the local file source turned
 * off.
 */
@Composable
private fun ArtifactShareBubbleCard(
    payload: ArtifactSharePayload,
    onClick: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    showAiGeneratedDisclaimer: Boolean = false,
) {
    // Fields are trimmed before reaching the file card, and a negative size is clamped to 0. If
    // all three name sources are blank, the display name stays blank.
    FileBubbleCard(
        fileMeta = FileMeta(
            // Falls back from artifact name to file name to display text
            displayName = payload.artifactName.trim()
                .ifBlank { payload.fileName.trim() }
                .ifBlank { payload.displayText.trim() },
            fileSizeBytes = payload.fileSize.coerceAtLeast(0),
            fileUrl = payload.fileUrl.trim(),
            mimeType = payload.mimeType.trim(),
        ),
        canCopyLocalUserFileSource = false,
        outputTrace = null,
        false,
        onClick = onClick,
        onLongPress = onLongPress,
        showAiGeneratedDisclaimer = showAiGeneratedDisclaimer,
    )
}
