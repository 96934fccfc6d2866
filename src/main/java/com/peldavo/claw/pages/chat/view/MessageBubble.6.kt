package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.VoiceMeta

/**
 * Lateinit, so it must be assigned before any supplement block is composed; reading it earlier
 * throws UninitializedPropertyAccessException.
 */
private lateinit var ChatQuoteBubbleShape: RoundedCornerShape

// Quoted-message preview plus the voice transcript and text-to-speech blocks shown under a bubble.
@Composable
private fun MessageSupplementContent(
    message: Message,
    isUser: Boolean,
    quotedSenderName: String = "",
    onQuotedMessageClick: ((String) -> Unit)? = null,
    voiceTranscriptVisible: Boolean = false,
    voiceTranscriptLoading: Boolean = false,
    voiceTranscriptText: String? = null,
    textToSpeechVisible: Boolean = false,
    textToSpeechLoading: Boolean = false,
    textToSpeechVoiceMeta: VoiceMeta? = null,
    textToSpeechStatusText: String? = null,
    onLongPress: (() -> Unit)? = null
    ) {
        // Each flag only applies to its message type: a transcript needs VOICE and text-to-speech
        // needs TEXT. Other types ignore them.
        val quotedMessage = message.quotedMessage
        val showVoiceTranscript = message.type == MessageType.VOICE && voiceTranscriptVisible
        val showTextToSpeech = message.type == MessageType.TEXT && textToSpeechVisible
        // With nothing to show, return before the Column so no top padding or spacing is added
        // under the bubble.
        if (quotedMessage == null && !showVoiceTranscript && !showTextToSpeech) {
            return
        }
        // Top padding and gaps are 4.dp when a quote is present and 8.dp otherwise.
        Column(
            modifier = Modifier.padding(top = if (quotedMessage == null) 8.dp else 4.dp),
            verticalArrangement = Arrangement.spacedBy(if (quotedMessage == null) 8.dp else 4.dp),
            horizontalAlignment = if (isUser) Alignment.End else Alignment.Start
        ) {
            if (quotedMessage != null) {
                // Prefer the quoted message's own id, then fall back to message.quotedMessageId.
                // Blank ids count as absent, and a null result leaves the quote without a tap
                // action.
                val quotedTargetMessageId = quotedMessage.id.takeIf { it.isNotBlank() }
                    ?: message.quotedMessageId?.takeIf { it.isNotBlank() }
                // A retracted quote shows a placeholder instead of its old summary.
                val quotedSummaryText = if (quotedMessage.isRetracted) {
                    stringResource(R.string.pages_chat_quote_retracted)
                } else {
                    quotedMessage.summaryText
                }

                // Resolution order: the caller's name, then the user label for USER senders, else
                // senderUserId. The trailing ifBlank covers a blank senderUserId, so the label is
                // never blank.
                val resolvedSenderName = quotedSenderName.ifBlank {
                    if (quotedMessage.sender == MessageSenderType.USER) {
                        stringResource(R.string.pages_chat_sender_user)
                    } else {
                        quotedMessage.senderUserId
                    }
                }.ifBlank { stringResource(R.string.pages_chat_sender_user) }
                // A blank summary becomes "...", so an empty quote from Ann renders as "Ann: ...".
                val quotedPreviewLabel = "$resolvedSenderName: ${quotedSummaryText.ifBlank { "..." }}"

                // A quote opens its target only when both a target id and a callback exist. Long
                // press is forwarded in either gesture branch.
                val bubbleGestureModifier = if (quotedTargetMessageId != null && onQuotedMessageClick != null) {
                    // Keyed with remember so the click lambdas keep their identity across
                    // recompositions while their inputs are unchanged.
                    val onQuoteLongClick: () -> Unit = remember(onLongPress) {
                        { onLongPress?.invoke() }
                    }
                    val onQuoteClick = remember(onQuotedMessageClick, quotedTargetMessageId) {
                        { onQuotedMessageClick(quotedTargetMessageId) }
                    }
                    Modifier
                        .combinedClickable(
                            onLongClick = onQuoteLongClick,
                            onClick = onQuoteClick
                        )
                } else if (onLongPress != null) {
                    // The empty onClick lets the quote take long presses without giving taps any
                    // action.
                    Modifier.combinedClickable(
                        onLongClick = onLongPress,
                        onClick = {}
                    )
                } else {
                    Modifier
                }
                Box(
                    modifier = bubbleGestureModifier
                        .widthIn(max = 260.dp)
                        .clip(ChatQuoteBubbleShape)
                        .background(color = UniClawDesignSpec.Colors.bubbleQuoteBg)
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Clipped to two lines with an ellipsis.
                    Text(
                        text = quotedPreviewLabel,
                        color = UniClawDesignSpec.Colors.textSecondary,
                        style = TextStyle(
                            fontSize = 14.dpText,
                            lineHeight = 22.dpText,
                            fontWeight = FontWeight.W400,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            if (showVoiceTranscript) {
                // Loading takes precedence over any text already received. A null or blank
                // transcript falls back to the empty-state string.
                val transcriptText = if (voiceTranscriptLoading) {
                    stringResource(R.string.pages_chat_voice_to_text_loading)
                } else {
                    voiceTranscriptText?.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.pages_chat_voice_to_text_empty)
                }
                Box(
                    modifier = Modifier
                        .widthIn(max = 300.dp)
                        .clip(ChatQuoteBubbleShape)
                        .background(color = UniClawDesignSpec.Colors.bubbleQuoteBg)
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Transcript is capped at three lines with an ellipsis.
                    Text(
                        text = transcriptText,
                        color = UniClawDesignSpec.Colors.textPrimary,
                        style = TextStyle(
                            fontSize = 14.dpText,
                            lineHeight = 22.dpText,
                            fontWeight = FontWeight.W400,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            if (showTextToSpeech) {
                // The states are checked in order: loading first, then generated audio, then a
                // status message.
                if (textToSpeechLoading) {
                    Box(
                        modifier = Modifier
                            .widthIn(max = 268.dp)
                            .clip(ChatQuoteBubbleShape)
                            .background(color = UniClawDesignSpec.Colors.bubbleQuoteBg)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = stringResource(R.string.pages_chat_text_to_voice_loading),
                            color = UniClawDesignSpec.Colors.textSecondary,
                            style = TextStyle(
                                fontSize = 12.dpText,
                                lineHeight = 20.dpText,
                                fontWeight = FontWeight.W400,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                    }
                } else if (textToSpeechVoiceMeta != null) {
                    // No width cap or padding here; the VoiceBubble inside sets its own size.
                    Box(
                        modifier = Modifier
                            .clip(ChatQuoteBubbleShape)
                            .background(color = UniClawDesignSpec.Colors.bubbleQuoteBg),
                        contentAlignment = Alignment.TopStart
                    ) {
                        VoiceBubble(
                            localId = "${message.id}_tts",
                            voiceMeta = textToSpeechVoiceMeta,
                            isUser = isUser,
                            textToSpeechGenerated = true,
                            onLongPress = onLongPress
                        )
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .widthIn(max = 268.dp)
                            .clip(ChatQuoteBubbleShape)
                            .background(color = UniClawDesignSpec.Colors.bubbleQuoteBg)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // A null or blank status falls back to the empty-state string.
                        Text(
                            text = textToSpeechStatusText?.takeIf { it.isNotBlank() }
                                ?: stringResource(R.string.pages_chat_text_to_voice_empty),
                            color = UniClawDesignSpec.Colors.textSecondary,
                            style = TextStyle(
                                fontSize = 12.dpText,
                                lineHeight = 20.dpText,
                                fontWeight = FontWeight.W400,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                    }
                }
            }
        }
    }
