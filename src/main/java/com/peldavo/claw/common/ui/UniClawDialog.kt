/*
 * Composables for modal notice dialogs: a dimmed full-window overlay holding a fixed-width card
 * with an icon, a title, a message and one or two buttons. UniClawNoticeDialog does the layout,
 * UniClawDangerNoticeDialog only forwards to it with the Danger style, and noticeVisuals turns
 * that style into the icon and confirm-button colors. The two button composables build the footer.
 * The dialog keeps no shown or hidden state of its own. Back press, overlay taps and the buttons
 * only call the caller's callbacks, so the caller closes it by no longer composing it.
 */
package com.peldavo.claw.common.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.uniclawClickable

/**
 * Fill colour of the overlay that covers the whole dialog window behind the card.
 */
private val DialogOverlayColor = Color(0x73000000)

/**
 * onDismissRequest defaults to onDismissClick, so the dismiss button's handler also serves back
 * press and outside taps unless another handler is passed. If it is passed as null, back press is
 * disabled and outside taps do nothing, even when dismissOnClickOutside is true.
 */
@Composable
fun UniClawNoticeDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    dismissText: String? = null,
    onDismissClick: (() -> Unit)? = null,
    onDismissRequest: (() -> Unit)? = onDismissClick,
    dismissOnClickOutside: Boolean = false,
    style: UniClawNoticeDialogStyle = UniClawNoticeDialogStyle.Normal,
    messageContent: (@Composable (Modifier) -> Unit)? = null
) {
    // Both sources are remembered so they survive recomposition. They exist only to pair with
    // indication = null on the overlay and the card.
    val overlayInteractionSource = remember { MutableInteractionSource() }
    val cardInteractionSource = remember { MutableInteractionSource() }
    // Resolved on each composition from style, so switching style switches both the icon and the
    // confirm colours.
    val visuals = noticeVisuals(style = style)
    val cardShape = UniClawPageStyle.defaultCardShape

    // The platform's own outside-click dismissal is turned off, and the overlay's clickable below
    // decides instead. usePlatformDefaultWidth = false lets the overlay Box fill the window.
    Dialog(
        onDismissRequest = { onDismissRequest?.invoke() },
        properties = DialogProperties(
            dismissOnBackPress = onDismissRequest != null,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // Full-size dimmed layer that centres the card and receives every tap outside it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(DialogOverlayColor)
                // Taps on the overlay give no visual feedback and dismiss only when
                // dismissOnClickOutside is set.
                .clickable(
                    interactionSource = overlayInteractionSource,
                    indication = null
                ) { if (dismissOnClickOutside) onDismissRequest?.invoke() },
            contentAlignment = Alignment.Center
        ) {
            // The caller's modifier is applied first, then a fixed 280dp width. Clipping comes
            // before background and border so the content and the fill share the card's rounded
            // shape.
            Column(
                modifier = modifier
                    .width(280.dp)
                    .clip(cardShape)
                    .background(UniClawDesignSpec.Colors.bgSurface, cardShape)
                    .border(
                        width = UniClawPageStyle.hairlineThickness,
                        color = UniClawPageStyle.cardStroke,
                        shape = cardShape
                    )
                    // Keep taps on the card from reaching the overlay.
                    .clickable(
                        interactionSource = cardInteractionSource,
                        indication = null
                    ) { },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Decorative icon from the style's visuals, with no content description.
                Image(
                    painter = painterResource(id = visuals.iconResId),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 24.dp)
                        .size(48.dp)
                )
                // The 220dp text width leaves 30dp on each side inside the 280dp card.
                Text(
                    text = title,
                    modifier = Modifier
                        .width(220.dp)
                        .padding(top = 16.dp),
                    color = UniClawDesignSpec.Colors.textPrimary,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        fontSize = 20.dpText,
                        fontWeight = FontWeight.W500,
                        lineHeight = 32.dpText,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
                // One modifier is shared so custom message content gets the same 220dp width and
                // 8dp top gap as the default text.
                val messageModifier = Modifier
                    .width(220.dp)
                    .padding(top = 8.dp)
                // When messageContent is given, it replaces the message text entirely and the
                // message parameter is not shown.
                if (messageContent != null) {
                    messageContent(messageModifier)
                } else {
                    Text(
                        text = message,
                        modifier = messageModifier,
                        color = UniClawDesignSpec.Colors.textSecondary,
                        textAlign = TextAlign.Center,
                        style = TextStyle(
                            fontSize = 14.dpText,
                            fontWeight = FontWeight.W400,
                            lineHeight = 22.dpText,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
                // Two buttons appear only when both the dismiss label and its click handler are
                // non-null. A label without a handler, or a handler without a label, falls back to
                // the single confirm button.
                if (dismissText != null && onDismissClick != null) {
                    // Width is 248dp and the padding is vertical only. With an 8dp gap and equal
                    // weights, each button gets (248 - 8) / 2 = 120dp.
                    Row(
                        modifier = Modifier
                            .width(248.dp)
                            .padding(
                                top = 24.dp,
                                bottom = 16.dp
                            ),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // In a left-to-right layout the dismiss button sits on the left and the
                        // confirm button on the right.
                        UniClawDialogSecondaryButton(
                            text = dismissText,
                            onClick = onDismissClick,
                            modifier = Modifier.weight(1f)
                        )
                        UniClawDialogPrimaryButton(
                            text = confirmText,
                            onClick = onConfirm,
                            modifier = Modifier.weight(1f),
                            backgroundColor = visuals.confirmButtonBackground,
                            textColor = visuals.confirmButtonTextColor
                        )
                    }
                } else {
                    // The single confirm button takes the full 248dp footer width with the same
                    // vertical padding as the two-button row.
                    UniClawDialogPrimaryButton(
                        text = confirmText,
                        onClick = onConfirm,
                        modifier = Modifier
                            .width(248.dp)
                            .padding(
                                top = 24.dp,
                                bottom = 16.dp
                            ),
                        backgroundColor = visuals.confirmButtonBackground,
                        textColor = visuals.confirmButtonTextColor
                    )
                }
            }
        }
    }
}

/**
 * Same parameters as UniClawNoticeDialog minus style, which is fixed to Danger, giving the danger
 * icon and danger confirm colours.
 */
@Composable
fun UniClawDangerNoticeDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    dismissText: String? = null,
    onDismissClick: (() -> Unit)? = null,
    onDismissRequest: (() -> Unit)? = onDismissClick,
    dismissOnClickOutside: Boolean = false,
    messageContent: (@Composable (Modifier) -> Unit)? = null
) {
    UniClawNoticeDialog(
        title = title,
        message = message,
        confirmText = confirmText,
        onConfirm = onConfirm,
        modifier = modifier,
        dismissText = dismissText,
        onDismissClick = onDismissClick,
        onDismissRequest = onDismissRequest,
        dismissOnClickOutside = dismissOnClickOutside,
        style = UniClawNoticeDialogStyle.Danger,
        messageContent = messageContent
    )
}

/**
 * borderColor defaults to backgroundColor, so a border is drawn only when the caller passes a
 * different colour.
 */
@Composable
fun UniClawDialogPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = UniClawDesignSpec.Colors.buttonBgPrimary,
    borderColor: Color = backgroundColor,
    textColor: Color = UniClawDesignSpec.Colors.buttonTextOnPrimary
) {
    // The disabled colours equal the enabled ones, so this button has no separate disabled look.
    UniClawActionButtonSurface(
        text = text,
        onClick = onClick,
        modifier = modifier,
        containerColor = backgroundColor,
        disabledContainerColor = backgroundColor,
        textColor = textColor,
        disabledTextColor = textColor,
        borderColor = borderColor,
        borderWidth = if (borderColor == backgroundColor) 0.dp else 1.dp,
        shadowColor = UniClawDesignSpec.Effect.actionButtonShadowColor.takeIf {
            // The shadow colour is passed only for the default primary background. The danger
            // confirm background, or any custom one, yields null from takeIf.
            backgroundColor == UniClawDesignSpec.Colors.buttonBgPrimary
        }
    )
}

/**
 * Pill-shaped neutral button used as the dismiss action. The surrounding layout sets its width,
 * and it takes only a text and a click handler.
 */
@Composable
fun UniClawDialogSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Height comes from the shared action-button size. The same 32dp rounded shape is used for the
    // clip and for the click area, so the fill and the touch target match.
    Box(
        modifier = modifier
            .height(UniClawDesignSpec.Size.actionButtonHeight)
            .clip(RoundedCornerShape(32.dp))
            .background(UniClawDesignSpec.Colors.bgSecondary)
            .uniclawClickable(
                shape = RoundedCornerShape(32.dp),
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The label is centred in the box at 16 size on a 24 line height, with font padding off so
        // it sits evenly within the button height.
        Text(
            text = text,
            color = UniClawDesignSpec.Colors.textPrimary,
            textAlign = TextAlign.Center,
            style = TextStyle(
                fontSize = 16.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 24.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

/**
 * Maps a dialog style to its icon and confirm-button colours. The when is the return value and has
 * no else branch, so every style constant needs a branch here.
 */
private fun noticeVisuals(style: UniClawNoticeDialogStyle): UniClawNoticeVisuals {
    return when (style) {
        UniClawNoticeDialogStyle.Normal -> {
            // The normal style uses the standard primary button colours, which also turns on the
            // primary button's shadow.
            UniClawNoticeVisuals(
                iconResId = R.drawable.uniclaw_dialog_bell_normal,
                confirmButtonBackground = UniClawDesignSpec.Colors.buttonBgPrimary,
                confirmButtonTextColor = UniClawDesignSpec.Colors.buttonTextOnPrimary
            )
        }

        // The danger style swaps in the danger bell icon and danger button colours. Since its
        // background is not the default primary, its confirm button gets no shadow.
        UniClawNoticeDialogStyle.Danger -> {
            UniClawNoticeVisuals(
                iconResId = R.drawable.uniclaw_dialog_bell_danger,
                confirmButtonBackground = UniClawDesignSpec.Colors.dangerActionButtonBg,
                confirmButtonTextColor = UniClawDesignSpec.Colors.dangerActionButtonText
            )
        }
    }
}
