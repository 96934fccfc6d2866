/*
 * Renders a floating bar of message actions with a small pointer arrow, for a single chat message.
 * The action list is built first from the message type, the sender and which optional toggle
 * callbacks are supplied. The actions are then drawn as icon-over-label buttons in a single row,
 * and each click goes straight to the matching callback. The row's measured width is kept in
 * remembered state and read on the next composition to clamp the arrow's position, so the arrow
 * settles after the first layout pass.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageType

/**
 * arrowOffset is where the caller wants the arrow's centre, measured from the panel's start edge;
 * arrowAtTop puts the arrow above the panel and flips it, otherwise it sits below.
 */
@Composable
fun MessageContextMenu(
    message: Message,
    showReply: Boolean = true,
    onCopy: () -> Unit,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onMultiSelect: () -> Unit,
    onDeleteLocal: () -> Unit,
    onRetract: () -> Unit,
    onVoiceToTextToggle: (() -> Unit)? = null,
    onTextToVoiceToggle: (() -> Unit)? = null,
    voiceToTextExpanded: Boolean = false,
    textToVoiceExpanded: Boolean = false,
    arrowOffset: Dp = 148.dp,
    arrowAtTop: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Entries keep a fixed order: copy, reply, multi-select, forward, then retract and/or delete,
    // then at most one speech toggle; labels are resolved with stringResource here because
    // buildList runs during composition.
    val actions = buildList {
        val isVoice = message.type == MessageType.VOICE
        val isText = message.type == MessageType.TEXT
        // Copy appears for any voice message and for text with non-blank content; blank text and
        // every other message type get no copy entry.
        if ((isText && message.content.isNotBlank()) || isVoice) {
            add(
                ContextMenuAction(
                    label = stringResource(R.string.pages_chat_context_copy),
                    iconResId = R.drawable.pages_chat_context_copy_design,
                    onClick = onCopy,
                )
            )
        }
        if (showReply) {
            add(
                ContextMenuAction(
                    label = stringResource(R.string.pages_chat_context_reply),
                    iconResId = R.drawable.pages_chat_context_reply_design,
                    onClick = onReply,
                )
            )
        }
        add(
            ContextMenuAction(
                label = stringResource(R.string.pages_chat_forward_multi_select),
                iconResId = R.drawable.pages_chat_context_multi_select_design,
                onClick = onMultiSelect,
            )
        )
        add(
            ContextMenuAction(
                label = stringResource(R.string.pages_chat_context_forward_short),
                iconResId = R.drawable.pages_chat_context_forward_design,
                onClick = onForward,
            )
        )
        // Retract is offered only for the user's own text, or for the user's own voice when a
        // voice-to-text callback exists; other user messages fall through to delete only, and
        // messages from any other sender get neither.
        if (message.sender == MessageSenderType.USER && (isText || (isVoice && onVoiceToTextToggle != null))) {
            add(
                ContextMenuAction(
                    label = stringResource(R.string.pages_chat_context_retract),
                    iconResId = R.drawable.pages_chat_context_retract_design,
                    onClick = onRetract,
                )
            )
            add(
                ContextMenuAction(
                    label = stringResource(R.string.pages_chat_context_delete_short),
                    iconResId = R.drawable.pages_chat_context_delete_design,
                    onClick = onDeleteLocal,
                )
            )
        } else if (message.sender == MessageSenderType.USER) {
            add(
                ContextMenuAction(
                    label = stringResource(R.string.pages_chat_context_delete_short),
                    iconResId = R.drawable.pages_chat_context_delete_design,
                    onClick = onDeleteLocal,
                )
            )
        }
        // A message has one type, so the voice-to-text and text-to-voice entries never both
        // appear; each expanded flag switches to the collapse label and the "off" icon.
        if (isVoice && onVoiceToTextToggle != null) {
            add(
                ContextMenuAction(
                    label = stringResource(
                        if (voiceToTextExpanded) {
                            R.string.pages_chat_context_voice_to_text_collapse
                        } else {
                            R.string.pages_chat_context_voice_to_text
                        }
                    ),
                    iconResId = if (voiceToTextExpanded) {
                        R.drawable.pages_chat_context_transcribe_off_design
                    } else {
                        R.drawable.pages_chat_context_transcribe_on_design
                    },
                    onClick = onVoiceToTextToggle,
                )
            )
        } else if (isText && onTextToVoiceToggle != null) {
            add(
                ContextMenuAction(
                    label = stringResource(
                        if (textToVoiceExpanded) {
                            R.string.pages_chat_text_to_voice_collapse
                        } else {
                            R.string.pages_chat_text_to_voice
                        }
                    ),
                    iconResId = if (textToVoiceExpanded) {
                        R.drawable.pages_chat_context_tts_off_design
                    } else {
                        R.drawable.pages_chat_context_tts_on_design
                    },
                    onClick = onTextToVoiceToggle,
                )
            )
        }
    }
    val shape = RoundedCornerShape(16.dp)
    val inline = 20.dp
    val arrow = 10.dp
    val minArrowOffset = 10.dp
    // Starts at 0 and is reset whenever the number of actions changes, since a different button
    // count changes the panel width and the old measurement would clamp the arrow wrongly.
    var panelWidthPx by remember(actions.size) { mutableStateOf(0) }
    val density = LocalDensity.current
    val panelWidth = with(density) { panelWidthPx.toDp() }
    // Keep the arrow inside the measured panel width
    val maxArrowOffset = (panelWidth - arrow - minArrowOffset).coerceAtLeast(minArrowOffset)
    // Half the arrow width is subtracted because padding positions the arrow's start edge, not its
    // centre. For example, the default 148dp becomes 143dp, which lies inside [10, 180] for a
    // 200dp panel but is clamped to 10dp before the first measurement.
    val actualArrowOffset = (arrowOffset - arrow / 2).coerceIn(minArrowOffset, maxArrowOffset)

    // The 64dp panel height plus the arrow height leaves a strip above or below the panel for the
    // arrow.
    Box(
        modifier = modifier
            .height(64.dp + arrow)
            .wrapContentWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The arrow and the panel align to opposite edges of the Box, so they meet where the strip
        // ends.
        Image(
            painter = painterResource(R.drawable.pages_chat_context_arrow_design),
            contentDescription = null,
            modifier = Modifier
                .align(if (arrowAtTop) Alignment.TopStart else Alignment.BottomStart)
                .padding(start = actualArrowOffset)
                .size(arrow)
                .then(
                    if (arrowAtTop) {
                        Modifier.rotate(180f)
                    } else {
                        Modifier
                    }
                ),
        )
        // The shadow is applied before clip so it is drawn outside the rounded shape. The width is
        // capped at 296dp. The width reported by onGloballyPositioned is taken after the padding,
        // so it excludes the 12dp on each side.
        Row(
            modifier = Modifier
                .widthIn(max = 296.dp)
                .height(64.dp)
                .align(if (arrowAtTop) Alignment.BottomCenter else Alignment.TopCenter)
                .shadow(
                    elevation = 24.dp,
                    shape = shape,
                    clip = false,
                    ambientColor = UniClawDesignSpec.Effect.floatingShadowColor,
                    spotColor = UniClawDesignSpec.Effect.floatingShadowColor,
                )
                .clip(shape)
                .background(UniClawDesignSpec.Colors.bgSurface, shape)
                .border(1.dp, UniClawDesignSpec.Colors.borderStrong, shape)
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .onGloballyPositioned { coordinates -> panelWidthPx = coordinates.size.width },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each button's interaction source is remembered under its label. Indication is null,
            // so a tap shows no ripple.
            actions.forEach { action ->
                val interactionSource = remember(action.label) { MutableInteractionSource() }
                // The 28dp minimum width keeps a button tappable even when its label is very
                // short.
                Column(
                    modifier = Modifier
                        .widthIn(min = 28.dp)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = action.onClick,
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(
                        painter = painterResource(action.iconResId),
                        contentDescription = null,
                        modifier = Modifier.size(inline),
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // Labels are limited to one line so every button fits within the panel's fixed
                    // 64dp height.
                    Text(
                        text = action.label,
                        color = UniClawDesignSpec.Colors.textPrimary,
                        maxLines = 1,
                        style = TextStyle(
                            fontSize = 12.dpText,
                            fontWeight = FontWeight.W500,
                            lineHeight = 18.dpText,
                        ),
                    )
                }
            }
        }
    }
}
