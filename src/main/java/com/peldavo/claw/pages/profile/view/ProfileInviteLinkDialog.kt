/*
 * Renders a full-screen invite dialog: a dimmed backdrop, a close button, and a card holding
 * decorative images, the invite link with a copy button, and a share button.
 * ProfileInviteLinkDialog measures the available width and derives one scale factor from it. It
 * multiplies the design-space constants at the bottom of the file by that factor, so the layout
 * shrinks uniformly on narrow screens. ProfileInviteDialogLinkBox draws the link row with the same
 * scale, and middleEllipsizeInviteLink shortens the link text before it is shown. The dialog holds
 * no state of its own; the caller decides when it is shown and reacts to onDismiss, onCopy and
 * onShare.
 */
package com.peldavo.claw.pages.profile.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.uniclawClickable

/**
 * Fills the whole space it is given, so it must be placed where that space is the screen. Only the
 * close button calls onDismiss; taps on the backdrop and on empty parts of the card are consumed
 * and do nothing. onShare defaults to a no-op, so the share button is still drawn and clickable
 * when the caller passes nothing. inviteLink is only displayed here, in shortened form; copying
 * and sharing are left entirely to onCopy and onShare.
 */
@Composable
fun ProfileInviteLinkDialog(
    inviteLink: String,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    onShare: () -> Unit = {},
) {
    // Children stack in declaration order: the tinted background, then the tap-swallowing layer,
    // then the centered dialog, so each later child draws above the earlier ones.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(INVITE_DIALOG_BACKDROP),
    ) {
        // Swallows taps on the backdrop so they don't reach the content below.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                ),
        )
        // maxWidth here is measured after the 28dp horizontal padding on each side, and the scale
        // below is computed from it.
        BoxWithConstraints(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 28.dp)
                .fillMaxWidth(),
        ) {
            // Shrinks the whole dialog proportionally when the available width is below the design width.
            val scale = (maxWidth / INVITE_DIALOG_WIDTH_DP.dp).coerceAtMost(1f)
            // Worked example: with maxWidth 280dp, scale = 280 / 319 ≈ 0.878, so the dialog is
            // about 280 by 509dp and the card column about 468dp tall. With maxWidth 360dp the
            // scale is capped at 1, so the dialog stays 319 by 580dp and never grows past the
            // design size.
            val dialogWidth = INVITE_DIALOG_WIDTH_DP.dp * scale
            val dialogHeight = INVITE_DIALOG_TOTAL_HEIGHT_DP.dp * scale
            // The card column is 47dp shorter than the whole dialog in design units (580 − 533).
            // That leaves a strip above the card where the close button sits.
            val columnHeight = INVITE_DIALOG_COLUMN_HEIGHT_DP.dp * scale
            val cardShape = RoundedCornerShape(INVITE_DIALOG_CARD_RADIUS_DP.dp * scale)

            // The no-op clickable with no indication consumes taps inside the dialog bounds
            // without a ripple or any action, so touching an empty area of the card triggers
            // nothing.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(dialogWidth)
                    .height(dialogHeight)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    ),
            ) {
                // Anchored to the dialog's top-right corner, inside the 47dp strip above the card.
                // The 36dp button fits there at every scale because both sizes are multiplied by
                // the same factor.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 0.dp, end = 0.dp)
                        .size(INVITE_DIALOG_CLOSE_SIZE_DP.dp * scale)
                        .uniclawClickable(
                            shape = CircleShape,
                            onClick = onDismiss,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Color.Unspecified draws the drawable in its own colors instead of tinting it
                    // with the current content color.
                    Icon(
                        painter = painterResource(R.drawable.profile_invite_dialog_close_icon),
                        contentDescription = stringResource(R.string.common_action_close),
                        modifier = Modifier.size(INVITE_DIALOG_CLOSE_SIZE_DP.dp * scale),
                        tint = Color.Unspecified,
                    )
                }

                // Bottom alignment puts the card's top edge columnHeight above the dialog's
                // bottom, and every child below is positioned by a top padding measured from that
                // edge. clip comes before background, so the surface color follows the rounded
                // corners.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .width(dialogWidth)
                        .height(columnHeight)
                        .clip(cardShape)
                        .background(UniClawDesignSpec.Colors.bgSurface)
                        .border(
                            width = INVITE_DIALOG_OUTER_BORDER_WIDTH_DP.dp * scale,
                            color = UniClawDesignSpec.Colors.bgSurface,
                            shape = cardShape,
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Children of this Box overlap freely, and their vertical order comes only
                    // from each one's top padding, not from layout flow. Moving an element means
                    // editing its TOP constant and checking it against its neighbours. Because
                    // padding is applied before width and height, it shifts each element down
                    // rather than shrinking it.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        Image(
                            painter = painterResource(R.drawable.profile_invite_dialog_top_logo),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                    .padding(top = INVITE_DIALOG_LOGO_TOP_DP.dp * scale)
                                .width(INVITE_DIALOG_LOGO_WIDTH_DP.dp * scale)
                                .height(INVITE_DIALOG_LOGO_HEIGHT_DP.dp * scale),
                            contentScale = ContentScale.Fit,
                        )
                        Image(
                            painter = painterResource(R.drawable.profile_invite_dialog_reward_card),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                    .padding(top = INVITE_DIALOG_REWARD_CARD_TOP_DP.dp * scale)
                                .width(INVITE_DIALOG_REWARD_CARD_WIDTH_DP.dp * scale)
                                .height(INVITE_DIALOG_REWARD_CARD_HEIGHT_DP.dp * scale),
                            contentScale = ContentScale.FillBounds,
                        )
                        // The only start-aligned child: its 15dp inset sits one dp inside the link
                        // box's 14dp side margin ((319 − 291) / 2). Font sizes here and below use
                        // dpText and are not multiplied by scale. On narrow screens the text keeps
                        // its size while the boxes around it shrink.
                        Text(
                            text = stringResource(R.string.pages_invite_users_link_title),
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(
                                    start = INVITE_DIALOG_LINK_TITLE_LEFT_DP.dp * scale,
                                    top = INVITE_DIALOG_LINK_TITLE_TOP_DP.dp * scale,
                                ),
                            color = UniClawDesignSpec.Colors.textPrimary,
                            style = TextStyle(
                                fontSize = 12.dpText,
                                fontWeight = FontWeight.W500,
                                    lineHeight = 17.dpText,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                        )
                        // The modifier carries the row's already-scaled position and size. scale
                        // is passed separately so the row's inner paddings, icon and copy button
                        // shrink to match.
                        ProfileInviteDialogLinkBox(
                            inviteLink = inviteLink,
                            scale = scale,
                            onCopy = onCopy,
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = INVITE_DIALOG_LINK_BOX_TOP_DP.dp * scale)
                                .width(INVITE_DIALOG_LINK_BOX_WIDTH_DP.dp * scale)
                                .height(INVITE_DIALOG_LINK_BOX_HEIGHT_DP.dp * scale),
                        )
                        // Reuses the reward card's 291dp width so the divider lines up with it.
                        // Its 1dp height is not scaled.
                        Image(
                            painter = painterResource(R.drawable.profile_invite_dialog_dashed_line),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = INVITE_DIALOG_DASHED_TOP_DP.dp * scale)
                                .width(INVITE_DIALOG_REWARD_CARD_WIDTH_DP.dp * scale)
                                .height(1.dp),
                            contentScale = ContentScale.FillBounds,
                        )
                        Text(
                            text = stringResource(R.string.pages_profile_invite_dialog_share_title),
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = INVITE_DIALOG_SHARE_TITLE_TOP_DP.dp * scale),
                            color = UniClawDesignSpec.Colors.textPrimary,
                            style = TextStyle(
                                fontSize = 15.dpText,
                                fontWeight = FontWeight.W600,
                                lineHeight = 17.dpText,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                            textAlign = TextAlign.Center,
                        )
                        Text(
                            text = stringResource(R.string.pages_profile_invite_dialog_share_desc),
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = INVITE_DIALOG_SHARE_DESC_TOP_DP.dp * scale),
                            color = INVITE_DIALOG_SHARE_DESC_TEXT,
                            style = TextStyle(
                                fontSize = 12.dpText,
                                fontWeight = FontWeight.W400,
                                lineHeight = 17.dpText,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                            textAlign = TextAlign.Center,
                        )
                        // Placement and size are fixed first, and the chain below adds shadow,
                        // clip, background, border and click after them. Because of that order,
                        // the drawing and the touch area cover only the 160 by 40dp button, not
                        // the top padding above it.
                        val shareButtonModifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = INVITE_DIALOG_SHARE_BUTTON_TOP_DP.dp * scale)
                            .width(INVITE_DIALOG_SHARE_BUTTON_WIDTH_DP.dp * scale)
                            .height(INVITE_DIALOG_SHARE_BUTTON_HEIGHT_DP.dp * scale)
                        // RoundedCornerShape clamps the 999dp radius to half the button's height,
                        // which gives fully rounded ends at any scale. The same shape is repeated
                        // for shadow, clip, border and ripple so all four line up. The gradient
                        // runs top to bottom from brandGreen to INVITE_DIALOG_SHARE_BUTTON_END.
                        Box(
                            modifier = shareButtonModifier
                                .shadow(
                                    elevation = 16.dp * scale,
                                    shape = RoundedCornerShape(CIRCLE_BUTTON_RADIUS_DP.dp),
                                    ambientColor = UniClawDesignSpec.Colors.brandGreen.copy(alpha = 0.2f),
                                    spotColor = UniClawDesignSpec.Colors.brandGreen.copy(alpha = 0.2f),
                                )
                                .clip(RoundedCornerShape(CIRCLE_BUTTON_RADIUS_DP.dp))
                                .background(
                                    brush = Brush.verticalGradient(
                                        colors = listOf(
                                            UniClawDesignSpec.Colors.brandGreen,
                                            INVITE_DIALOG_SHARE_BUTTON_END,
                                        ),
                                    ),
                                )
                                .border(
                                    width = INVITE_DIALOG_SHARE_BUTTON_BORDER_WIDTH_DP.dp * scale,
                                    color = UniClawDesignSpec.Colors.bgSurface,
                                    shape = RoundedCornerShape(CIRCLE_BUTTON_RADIUS_DP.dp),
                                )
                                .uniclawClickable(
                                    shape = RoundedCornerShape(CIRCLE_BUTTON_RADIUS_DP.dp),
                                    onClick = onShare,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center,
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.invite_users_share_friend_arrow_icon),
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp * scale),
                                )
                                // One line with an ellipsis, so a long label cannot wrap inside
                                // the 40dp-high button.
                                Text(
                                    text = stringResource(R.string.pages_profile_invite_dialog_share_button),
                                    modifier = Modifier.padding(start = INVITE_DIALOG_SHARE_BUTTON_ICON_GAP_DP.dp * scale),
                                    color = UniClawDesignSpec.Colors.textOnBrand,
                                    style = TextStyle(
                                        fontSize = 15.dpText,
                                        fontWeight = FontWeight.W600,
                                        lineHeight = 24.dpText,
                                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                                    ),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the link pill: a stretched background image, then a row of link icon, shortened link text
 * and copy button. The caller's modifier sets the outer size. Clipping to a 24.5dp radius, half
 * the 49dp box height, makes the ends fully round.
 */
@Composable
private fun ProfileInviteDialogLinkBox(
    inviteLink: String,
    scale: Float,
    onCopy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(INVITE_DIALOG_LINK_BOX_RADIUS_DP.dp * scale)),
        contentAlignment = Alignment.TopStart,
    ) {
        // FillBounds stretches the background image to the box's exact scaled size, ignoring the
        // image's aspect ratio.
        Image(
            painter = painterResource(R.drawable.profile_invite_dialog_link_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = INVITE_DIALOG_LINK_CONTENT_PADDING_START_DP.dp * scale,
                    end = INVITE_DIALOG_LINK_CONTENT_PADDING_END_DP.dp * scale,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                painter = painterResource(R.drawable.profile_invite_dialog_link_icon),
                contentDescription = null,
                modifier = Modifier.size(INVITE_DIALOG_LINK_ICON_SIZE_DP.dp * scale),
                tint = Color.Unspecified,
            )
            // weight(1f) gives the text whatever width remains after the 32dp icon, the 80dp copy
            // button, and the 8dp and 4dp gaps. The string is shortened before layout, and
            // anything that still does not fit is cut off at the end rather than ellipsized a
            // second time.
            Text(
                text = middleEllipsizeInviteLink(inviteLink),
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        start = INVITE_DIALOG_LINK_ICON_GAP_DP.dp * scale,
                        end = INVITE_DIALOG_LINK_COPY_GAP_DP.dp * scale,
                    ),
                color = INVITE_DIALOG_SHARE_DESC_TEXT,
                style = TextStyle(
                    fontSize = 12.dpText,
                    fontWeight = FontWeight.W400,
                    lineHeight = 17.dpText,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                overflow = TextOverflow.Clip,
                maxLines = 1,
            )
            // The touch area (80 by 39dp) is larger than the visible button drawn inside it (76 by
            // 30dp), so taps just outside the drawn pill still call onCopy. The ripple radius is
            // half the 39dp height, matching this outer box.
            Box(
                modifier = Modifier
                    .width(INVITE_DIALOG_LINK_COPY_BUTTON_WIDTH_DP.dp * scale)
                    .height(INVITE_DIALOG_LINK_COPY_BUTTON_HEIGHT_DP.dp * scale)
                    .uniclawClickable(
                        shape = RoundedCornerShape((INVITE_DIALOG_LINK_COPY_BUTTON_HEIGHT_DP / 2f).dp * scale),
                        onClick = onCopy,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // 15dp is half of the 30dp background height, which gives the visible button round
                // ends. The same shape is shared by shadow, clip and border.
                val shape = RoundedCornerShape(15.dp * scale)
                // The gradient runs top to bottom from INVITE_DIALOG_LINK_COPY_START to brandBlue,
                // framed by a 2dp border in the surface color.
                Box(
                    modifier = Modifier
                        .width(INVITE_DIALOG_LINK_COPY_BUTTON_BACKGROUND_WIDTH_DP.dp * scale)
                        .height(INVITE_DIALOG_LINK_COPY_BUTTON_BACKGROUND_HEIGHT_DP.dp * scale)
                        .shadow(
                            elevation = 3.dp * scale,
                            shape = shape,
                            ambientColor = UniClawDesignSpec.Colors.brandBlue.copy(alpha = 0.2f),
                            spotColor = UniClawDesignSpec.Colors.brandBlue.copy(alpha = 0.2f),
                        )
                        .clip(shape)
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    INVITE_DIALOG_LINK_COPY_START,
                                    UniClawDesignSpec.Colors.brandBlue,
                                ),
                            ),
                        )
                        .border(
                            width = 2.dp * scale,
                            color = UniClawDesignSpec.Colors.bgSurface,
                            shape = shape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.pages_profile_invite_dialog_copy_short),
                        color = UniClawDesignSpec.Colors.textOnBrand,
                        style = TextStyle(
                            fontSize = 12.dpText,
                            fontWeight = FontWeight.W600,
                            lineHeight = 16.dpText,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Shortens the link for display only; the caller still holds the full value. Surrounding
 * whitespace is trimmed first, and a blank result returns a fixed literal. A link of at most 30
 * characters is returned whole. A longer one keeps its first 22 and last 7 characters joined by
 * three dots. Example: a 45-character link becomes 22 + 3 + 7 = 32 characters, so a shortened
 * result is always 32 characters, two more than the limit.
 */
private fun middleEllipsizeInviteLink(inviteLink: String): String {
    val value = inviteLink.trim()
    if (value.isBlank()) {
        return "http://invite.example..."
    }
    if (value.length <= INVITE_LINK_DISPLAY_MAX_LENGTH) {
        return value
    }
    return value.take(INVITE_LINK_DISPLAY_HEAD_LENGTH) +
        "..." +
        value.takeLast(INVITE_LINK_DISPLAY_TAIL_LENGTH)
}

/**
 * ARGB literals used only in this file; the remaining colors come from UniClawDesignSpec.
 */
private val INVITE_DIALOG_BACKDROP = Color(0x73000000)
private val INVITE_DIALOG_SHARE_DESC_TEXT = Color(0xFF6F8196)
private val INVITE_DIALOG_LINK_COPY_START = Color(0xFF79DBFF)
private val INVITE_DIALOG_SHARE_BUTTON_END = Color(0xFF62BD49)
/**
 * Every *_DP value is in design units for a 319dp-wide dialog and is multiplied by scale where
 * used, except the 999dp radius. Each *_TOP_DP is a distance from the card's top edge, not from
 * the top of the whole dialog.
 */
private const val INVITE_DIALOG_WIDTH_DP = 319f
private const val INVITE_DIALOG_COLUMN_HEIGHT_DP = 533f
private const val INVITE_DIALOG_TOTAL_HEIGHT_DP = 580f
private const val INVITE_DIALOG_CARD_RADIUS_DP = 24f
private const val INVITE_DIALOG_CLOSE_SIZE_DP = 36f
private const val INVITE_DIALOG_LOGO_TOP_DP = 17f
private const val INVITE_DIALOG_LOGO_WIDTH_DP = 271f
private const val INVITE_DIALOG_LOGO_HEIGHT_DP = 223f
private const val INVITE_DIALOG_REWARD_CARD_TOP_DP = 232f
private const val INVITE_DIALOG_REWARD_CARD_WIDTH_DP = 291f
private const val INVITE_DIALOG_REWARD_CARD_HEIGHT_DP = 77f
private const val INVITE_DIALOG_LINK_TITLE_LEFT_DP = 15f
private const val INVITE_DIALOG_LINK_TITLE_TOP_DP = 321f
private const val INVITE_DIALOG_LINK_BOX_TOP_DP = 342f
private const val INVITE_DIALOG_LINK_BOX_WIDTH_DP = 291f
private const val INVITE_DIALOG_LINK_BOX_HEIGHT_DP = 49f
private const val INVITE_DIALOG_LINK_BOX_RADIUS_DP = 24.5f
private const val INVITE_DIALOG_LINK_CONTENT_PADDING_START_DP = 9f
private const val INVITE_DIALOG_LINK_CONTENT_PADDING_END_DP = 7f
private const val INVITE_DIALOG_LINK_ICON_SIZE_DP = 32f
private const val INVITE_DIALOG_LINK_ICON_GAP_DP = 8f
private const val INVITE_DIALOG_LINK_COPY_GAP_DP = 4f
private const val INVITE_DIALOG_LINK_COPY_BUTTON_WIDTH_DP = 80f
private const val INVITE_DIALOG_LINK_COPY_BUTTON_HEIGHT_DP = 39f
private const val INVITE_DIALOG_LINK_COPY_BUTTON_BACKGROUND_WIDTH_DP = 76f
private const val INVITE_DIALOG_LINK_COPY_BUTTON_BACKGROUND_HEIGHT_DP = 30f
private const val INVITE_DIALOG_DASHED_TOP_DP = 405f
private const val INVITE_DIALOG_SHARE_TITLE_TOP_DP = 425f
private const val INVITE_DIALOG_SHARE_DESC_TOP_DP = 446f
private const val INVITE_DIALOG_SHARE_BUTTON_TOP_DP = 475f
private const val INVITE_DIALOG_SHARE_BUTTON_WIDTH_DP = 160f
private const val INVITE_DIALOG_SHARE_BUTTON_HEIGHT_DP = 40f
private const val INVITE_DIALOG_SHARE_BUTTON_ICON_GAP_DP = 6f
private const val INVITE_DIALOG_OUTER_BORDER_WIDTH_DP = 4f
private const val INVITE_DIALOG_SHARE_BUTTON_BORDER_WIDTH_DP = 2f
/**
 * RoundedCornerShape clamps a radius this large to half the shape's smaller side, so any button
 * using it gets fully rounded ends whatever its size.
 */
private const val CIRCLE_BUTTON_RADIUS_DP = 999f
/**
 * Limits read only by middleEllipsizeInviteLink: a link longer than 30 characters becomes its
 * first 22 characters, "...", and its last 7.
 */
private const val INVITE_LINK_DISPLAY_MAX_LENGTH = 30
private const val INVITE_LINK_DISPLAY_HEAD_LENGTH = 22
private const val INVITE_LINK_DISPLAY_TAIL_LENGTH = 7
