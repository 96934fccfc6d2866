/*
 * Draws a modal bottom sheet over a dimmed scrim that lets the user send a link to a WeChat chat
 * or to Moments, copy the link, or use one optional option supplied by the caller. Each option
 * routes to a local helper that reads payload.webpageUrl. shareTo checks the URL and whether
 * WeChat is installed before handing the payload and scene to WeChatShareManager. copyLink either
 * passes the trimmed URL to onCopy or writes it to the system clipboard. The sheet never hides
 * itself; it only calls onDismiss, so the caller decides whether it stays on screen.
 */
package com.peldavo.claw.common.share

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.common.ui.theme.uniclawClickable

/**
 * Calls onDismiss on system back, a tap on the scrim, the close icon, a successful WeChat share,
 * or any copy of a non-blank URL. A failed share leaves the sheet open.
 */
@Composable
fun UniClawShareSheet(
    payload: UniClawSharePayload,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    inAppOption: UniClawShareInAppOption? = null,
    onCopy: ((String) -> Unit)? = null
) {
    // The toast texts are resolved here during composition. stringResource is composable, so the
    // plain local functions below cannot call it themselves.
    val context = LocalContext.current
    val shareLinkInvalid = stringResource(R.string.common_share_link_invalid)
    val wechatNotInstalled = stringResource(R.string.common_share_wechat_not_installed)
    val shareFailed = stringResource(R.string.common_share_failed)
    val copySuccess = stringResource(R.string.common_copy_success)

    // The checks run in a fixed order: the URL first, then the WeChat install, then the share. For
    // example, a webpageUrl of "   " trims to "" and shows the invalid-link toast without querying
    // WeChat. Only a true result from shareWebPage dismisses the sheet; false shows a failure
    // toast and keeps the sheet open so the user can try another option.
    fun shareTo(scene: UniClawShareScene) {
        if (payload.webpageUrl.trim().isBlank()) {
            UniClawToast.show(context, shareLinkInvalid, Toast.LENGTH_SHORT)
            return
        }

        if (!WeChatShareManager.isWeChatInstalled(context)) {
            UniClawToast.show(context, wechatNotInstalled, Toast.LENGTH_SHORT)
            return
        }

        if (WeChatShareManager.shareWebPage(context, payload, scene)) {
            onDismiss()
        } else {
            UniClawToast.show(context, shareFailed, Toast.LENGTH_SHORT)
        }
    }

    // The trimmed URL is what gets copied, so "  abc " becomes "abc". A blank URL stops here and
    // does not dismiss the sheet.
    fun copyLink() {
        val url = payload.webpageUrl.trim()
        if (url.isBlank()) {
            UniClawToast.show(context, shareLinkInvalid, Toast.LENGTH_SHORT)
            return
        }

        // A non-null onCopy fully replaces the clipboard write and the success toast, so the
        // caller must give its own feedback.
        if (onCopy != null) {
            onCopy(url)
        } else {
            // The safe cast with ?. skips the clipboard write when the service is not a
            // ClipboardManager, instead of throwing.
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            clipboardManager?.setPrimaryClip(
                ClipData.newPlainText(context.getString(R.string.common_label_link), url)
            )
            UniClawToast.show(context, copySuccess, Toast.LENGTH_SHORT)
        }

        // This runs in both branches, so any copy of a valid URL closes the sheet.
        onDismiss()
    }

    // While the sheet is in composition, system back calls onDismiss instead of the default back
    // navigation.
    BackHandler(onBack = onDismiss)

    // Children draw in declaration order: the scrim background, then the full-screen dismiss
    // layer, then the bottom-aligned sheet on top of it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(UniClawDesignSpec.Colors.modalScrim)
    ) {
        // This layer is declared before the sheet, so it sits underneath it. Only taps outside the
        // card reach it and dismiss the sheet.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .uniclawClickable(onClick = onDismiss)
        )

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
        ) {
            // The shadow, clip and border all use the same top-rounded 16dp shape, so the corners
            // of the shadow, the fill and the hairline line up.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 12.dp,
                        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                        ambientColor = Color(0x0A03214B),
                        spotColor = Color(0x0A03214B)
                    )
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    .background(UniClawPageStyle.cardBackground)
                    .border(
                        width = UniClawPageStyle.hairlineThickness,
                        color = Color(0xFFE0F2FF),
                        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                    )
                    // Swallows taps so they don't reach the dismiss layer behind the sheet.
                    .uniclawClickable(onClick = {})
            ) {
                // The 48dp bottom padding sits inside the card. The navigation-bar spacer below it
                // adds the system inset on top of that.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, top = 24.dp, bottom = 48.dp)
                ) {
                    // The weighted Spacer takes up all leftover width, which pushes the close
                    // button to the far end whatever the title's length.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(28.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(R.string.common_share_to_friend_title),
                            color = Color(0xFF191919),
                            fontWeight = androidx.compose.ui.text.font.FontWeight.W500,
                            fontSize = 18.getDpText(),
                            lineHeight = 26.getDpText(),
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Ellipsis,
                            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // A 32dp target with a 16dp corner radius gives a circular ripple around
                        // the 24dp close icon.
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .uniclawClickable(
                                    shape = RoundedCornerShape(16.dp),
                                    onClick = onDismiss
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Image(
                                painter = painterResource(R.drawable.common_share_close_icon),
                                contentDescription = stringResource(R.string.common_action_close),
                                modifier = Modifier.size(24.dp)
                            )
                        }
                    }

                    Text(
                        text = stringResource(R.string.common_share_link_target),
                        color = Color(0xFF8A8A8A),
                        fontWeight = androidx.compose.ui.text.font.FontWeight.W400,
                        fontSize = 12.getDpText(),
                        lineHeight = 17.getDpText(),
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                        modifier = Modifier.padding(top = 16.dp)
                    )

                    // With three options, the cells pack from the start with 30dp gaps: 3 × 64dp +
                    // 2 × 30dp = 252dp. With the in-app option added, SpaceBetween spreads the
                    // four 64dp cells across the full width.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp),
                        horizontalArrangement = if (inAppOption == null) {
                            Arrangement.spacedBy(30.dp)
                        } else {
                            Arrangement.SpaceBetween
                        },
                        verticalAlignment = Alignment.Top
                    ) {
                        // The in-app option comes first, and only its icon is clipped to rounded
                        // corners. Its onClick is called as given, with no URL check and no
                        // dismissal.
                        if (inAppOption != null) {
                            ShareOption(
                                iconRes = inAppOption.iconRes,
                                label = inAppOption.label,
                                clipIcon = true,
                                onClick = inAppOption.onClick
                            )
                        }
                        ShareOption(
                            iconRes = R.drawable.common_share_wechat_session_design,
                            label = stringResource(R.string.common_share_wechat_friend),
                            onClick = { shareTo(UniClawShareScene.WeChatSession) }
                        )
                        ShareOption(
                            iconRes = R.drawable.common_share_wechat_timeline_design,
                            label = stringResource(R.string.common_share_wechat_moments),
                            onClick = { shareTo(UniClawShareScene.WeChatTimeline) }
                        )
                        ShareOption(
                            iconRes = R.drawable.common_share_copy_link_design,
                            label = stringResource(R.string.common_share_copy_link),
                            onClick = { copyLink() }
                        )
                    }
                }
            }
            // This spacer is as tall as the navigation bar inset, so the card ends above the
            // system navigation bar.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
            )
        }
    }
}

/**
 * Draws one fixed-width icon-and-label cell. The label is held to one ellipsized line, so long or
 * translated text cannot widen or heighten a cell and shift the row.
 */
@Composable
private fun ShareOption(
    iconRes: Int,
    label: String,
    clipIcon: Boolean = false,
    onClick: () -> Unit
) {
    // Padding is applied after clickable, so the 2dp vertical padding falls inside the ripple and
    // the tap area.
    Column(
        modifier = Modifier
            .width(64.dp)
            .uniclawClickable(shape = RoundedCornerShape(10.dp), onClick = onClick)
            .padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label doubles as the content description, so accessibility services announce the
        // same text shown under the icon.
        Image(
            painter = painterResource(iconRes),
            contentDescription = label,
            modifier = Modifier
                .size(32.dp)
                .then(if (clipIcon) Modifier.clip(RoundedCornerShape(8.dp)) else Modifier)
        )
        Text(
            text = label,
            modifier = Modifier.padding(top = 8.dp),
            color = Color(0xFF191919),
            fontWeight = androidx.compose.ui.text.font.FontWeight.W400,
            fontSize = 14.getDpText(),
            lineHeight = 22.getDpText(),
            maxLines = 1,
            softWrap = false,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
    }
}
