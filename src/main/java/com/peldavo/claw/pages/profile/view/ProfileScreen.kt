/*
 * Renders the profile tab: a header with avatar, name and user code, a token usage card shown only
 * when a session exists, an invite banner, and a card of entry rows, all in a scrolling column
 * under an overlaid bottom navigation bar. ProfileScreen reads the profile, token stats and invite
 * link from ProfileViewModel, asks it to refresh when logged in, and derives fallback text for the
 * name and code. Two remembered flags decide whether the invite dialog and the share sheet are
 * drawn over the page; both flags are handed to the action objects built for those overlays.
 * Copying the invite link goes through copyInviteLink, which reports the outcome as a toast, and
 * token counts pass through formatTokenCompact to become short K/M/B labels.
 */
package com.peldavo.claw.pages.profile.view

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.share.UniClawSharePayload
import com.peldavo.claw.common.share.UniClawShareSheet
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.UniClawBottomNavWithMask
import com.peldavo.claw.common.ui.UniClawTab
import com.peldavo.claw.common.ui.UniClawEntryTrailingArrow
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.profile.viewmodel.ProfileViewModel
import com.peldavo.claw.pages.recharge.model.TokenStats

/**
 * Entry composable for the profile tab; all click handling is passed down as action objects, most
 * of them built with the login flag.
 */
@Composable
fun ProfileScreen(
  viewModel: ProfileViewModel = viewModel(),
) {
  val context = LocalContext.current
  // Resolved on every recomposition; the result may be null, and copyInviteLink accepts a nullable
  // manager for that reason.
  val clipboardManager = context.getSystemService(ClipboardManager::class.java)
  val loggedIn = AuthState.hasSession()
  // String resources are read here, in composable scope, because the non-composable actions and
  // copyInviteLink receive plain strings and cannot call stringResource themselves.
  val nicknameUnset = stringResource(R.string.pages_profile_nickname_unset)
  val phoneLoggedOut = stringResource(R.string.pages_profile_phone_logged_out)
  val profileDash = stringResource(R.string.common_dash)
  val copyInviteSuccess = stringResource(R.string.pages_invite_users_copy_success)
  val copyInviteFailed = stringResource(R.string.pages_invite_users_copy_failed)
  val shareDialogTitle = stringResource(R.string.pages_profile_invite_dialog_share_title)
  val shareDialogDesc = stringResource(R.string.pages_profile_invite_dialog_share_desc)
  // Held in remembered MutableState objects rather than delegated vars so the objects themselves
  // can be passed to the dismiss and open actions.
  val showInviteDialog = remember { mutableStateOf(false) }
  val showShareSheet = remember { mutableStateOf(false) }
  val scrollState = rememberScrollState()

  // Keyed on loggedIn, so the refresh runs on first composition with a session and again whenever
  // the flag changes to true; nothing is requested while logged out.
  LaunchedEffect(loggedIn) {
    if (loggedIn) {
      viewModel.refresh(false)
    }
  }

  // The back handler exists only while the dialog flag is set, so a back press closes the dialog;
  // once the flag clears, back falls through to normal handling.
  if (showInviteDialog.value) {
    BackHandler(onBack = ProfileDismissInviteDialogAction(showInviteDialog))
  }

  val profile = viewModel.profile
  // A nickname that is null or sanitizes to blank counts as missing, so the fallback chain below
  // takes over.
  val nickname = DisplayNameResolver.sanitizeNickname(profile?.nickname.orEmpty())
  // Priority: a usable nickname, then the logged-out label when there is no session, otherwise the
  // nickname-unset label.
  val displayName = when {
    nickname.isNotBlank() -> nickname
    !loggedIn -> phoneLoggedOut
    else -> nicknameUnset
  }
  // Falls through blank values in order: userCode, then profile id, then the session user id when
  // logged in, else the dash. For example a profile with userCode "" and id "42" shows "42".
  val displayUserCode = profile?.userCode?.takeIf { it.isNotBlank() }
    ?: profile?.id?.takeIf { it.isNotBlank() }
    ?: if (loggedIn) AuthState.userId() else profileDash

  PageWrapper(viewModel) {
    Box(modifier = Modifier.fillMaxSize().background(UniClawPageStyle.pageBackground)) {
      // The top padding sits outside the scroll so it never scrolls away, while the 126dp bottom
      // padding sits inside it, which lets the last row scroll clear of the bottom bar overlaid on
      // this Box.
      Column(
        modifier = Modifier
          .fillMaxSize()
          .padding(top = 10.dp)
          .verticalScroll(scrollState)
          .padding(bottom = 126.dp)
      ) {
        ProfileHeader(
          name = displayName,
          userCode = displayUserCode,
          avatarUrl = profile?.avatar.orEmpty(),
          useNeutralAvatarFallback = loggedIn,
          onProfileClick = ProfileSettingsNavAction(loggedIn),
          onQrClick = ProfileQrNavAction(loggedIn),
        )
        // The token card is left out entirely when logged out, so the banner moves up to follow
        // the header.
        if (loggedIn) {
          TokenUsageCard(
            stats = viewModel.tokenStats,
            onRechargeClick = ProfileRechargeNavAction,
          )
        }
        // The banner stays visible when logged out; a tap then opens login.
        ProfileInviteBanner(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp),
          onClick = ProfileOpenInviteDialogAction(loggedIn, showInviteDialog),
        )
        ProfileActionsModule(
          onInviteRecordsClick = ProfileInviteSettingsNavAction(loggedIn),
          onFeedbackClick = ProfileFeedbackNavAction(loggedIn),
          onSettingsClick = ProfileAppSettingsNavAction(loggedIn),
        )
      }
      // Drawn after the Column in the same Box, so it overlays the scrolling content at the bottom
      // edge.
      UniClawBottomNavWithMask(
        active = UniClawTab.PROFILE,
        modifier = Modifier.align(Alignment.BottomCenter),
        onClick = ProfileTabSelectAction(loggedIn),
      )

      // Both overlays come after the bottom bar in the Box, so they draw on top of it and the
      // page.
      if (showInviteDialog.value) {
        ProfileInviteLinkDialog(
          inviteLink = viewModel.inviteLink,
          onDismiss = ProfileDismissInviteDialogAction(showInviteDialog),
          onCopy = ProfileCopyInviteLinkAction(viewModel, context, copyInviteFailed, copyInviteSuccess, clipboardManager),
          onShare = ProfileShareSheetOpenAction(viewModel, context, copyInviteFailed, showShareSheet),
        )
      }
      if (showShareSheet.value) {
        // The link is trimmed the same way copyInviteLink trims it, so the shared URL matches the
        // copied one.
        val sharePayload = UniClawSharePayload(
          title = shareDialogTitle,
          description = shareDialogDesc,
          webpageUrl = viewModel.inviteLink.trim(),
        )
        UniClawShareSheet(
          payload = sharePayload,
          onDismiss = ProfileDismissShareSheetAction(showShareSheet),
          onCopy = ProfileCopyInviteLinkFromShareAction(
            viewModel,
            context,
            copyInviteFailed,
            copyInviteSuccess,
            clipboardManager,
          ),
        )
      }
    }
  }
}

/**
 * Internal rather than private so it can be called from outside this file within the module. It
 * trims the link, shows the failure toast without touching the clipboard when the result is blank,
 * and otherwise reports whether setting the clip succeeded.
 */
internal fun copyInviteLink(
  model: ProfileViewModel,
  context: Context,
  copyInviteFailed: String,
  copyInviteSuccess: String,
  clipboardManager: ClipboardManager?,
) {
  val link = model.inviteLink.trim()
  // A link of only whitespace trims to empty, so it also takes this failure path.
  if (link.isBlank()) {
    UniClawToast.show(context, copyInviteFailed, Toast.LENGTH_SHORT)
    return
  }
  // Any exception from the clipboard call, including the one thrown by !! when the manager is
  // null, is caught here and turns into the failure toast instead of a crash.
  val copied = runCatching {
    clipboardManager!!.setPrimaryClip(ClipData.newPlainText("invite_link", link))
  }.isSuccess
  UniClawToast.show(
    context,
    if (copied) copyInviteSuccess else copyInviteFailed,
    Toast.LENGTH_SHORT,
  )
}

@Composable
private fun ProfileHeader(
  name: String,
  userCode: String,
  avatarUrl: String,
  useNeutralAvatarFallback: Boolean,
  onProfileClick: () -> Unit,
  onQrClick: () -> Unit,
) {
  // The user code is substituted into a formatted resource, so the visible label depends on that
  // string's format.
  val profileIdText = stringResource(R.string.pages_profile_id_format, userCode)
  val avatarFallbackDesc = stringResource(R.string.pages_profile_avatar_fallback)
  // statusBarsPadding comes before height, so the 56dp row sits below the status bar inset rather
  // than inside it.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .statusBarsPadding()
      .height(56.dp)
      .padding(horizontal = pageHorizontalPadding),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Weight 1 lets this clickable area take all width left over by the fixed 44dp button. The
    // clip comes before the clickable so anything the clickable draws stays inside the rounded
    // shape.
    Row(
      modifier = Modifier
        .weight(1f)
        .clip(RoundedCornerShape(12.dp))
        .uniclawClickable(
          shape = RoundedCornerShape(12.dp),
          onClick = onProfileClick,
        ),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      AvatarView(
        label = name,
        isClaw = false,
        size = 48.dp,
        avatarUrl = avatarUrl,
        fallbackLabel = avatarFallbackDesc,
        useNeutralFallback = useNeutralAvatarFallback,
      )
      // The weighted column together with maxLines 1 and ellipsis makes long names and codes
      // truncate instead of pushing the QR button off the row.
      Column(
        modifier = Modifier
          .weight(1f)
          .padding(start = 12.dp, end = 8.dp),
      ) {
        Text(
          text = name,
          color = UniClawDesignSpec.Colors.textListTitle,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = TextStyle(
            fontSize = 16.dpText,
            fontWeight = FontWeight.W600,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
          ),
        )
        Text(
          text = profileIdText,
          modifier = Modifier.padding(top = 2.dp),
          color = UniClawDesignSpec.Colors.textSecondary,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = TextStyle(
            fontSize = 12.dpText,
            fontWeight = FontWeight.W400,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
          ),
        )
      }
    }
    Spacer(Modifier.size(8.dp))

    HeaderRoundButton(onClick = onQrClick, content = lambda1)
  }
}

/**
 * A 44dp circular tap target; clipping before the clickable keeps its feedback within the circle,
 * and the content is centered.
 */
@Composable
private fun HeaderRoundButton(
  onClick: () -> Unit,
  content: @Composable () -> Unit,
) {
  val shape = CircleShape
  Box(
    modifier = Modifier
      .size(44.dp)
      .clip(shape)
      .uniclawClickable(
        shape = shape,
        onClick = onClick,
      ),
    contentAlignment = Alignment.Center,
  ) {
    content()
  }
}

/**
 * The whole card is one click target that calls onRechargeClick; the recharge pill is only a label
 * with no handler of its own. A null stats object shows "0" for all three metrics.
 */
@Composable
private fun TokenUsageCard(
  stats: TokenStats?,
  onRechargeClick: () -> Unit,
) {
  // Modifier order matters: outer padding leaves a margin, clip and background shape the card, the
  // border is drawn on that shape, and the inner padding comes last so the clickable covers the
  // full card.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = pageHorizontalPadding)
      .padding(top = 12.dp)
      .clip(UniClawPageStyle.defaultCardShape)
      .background(UniClawPageStyle.cardBackground)
      .border(0.5.dp, UniClawPageStyle.cardStroke, UniClawPageStyle.defaultCardShape)
      .uniclawClickable(
        shape = UniClawPageStyle.defaultCardShape,
        onClick = onRechargeClick,
      )
      .padding(horizontal = 18.dp, vertical = 16.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        text = stringResource(R.string.pages_profile_token_usage),
        modifier = Modifier.weight(1f),
        color = UniClawDesignSpec.Colors.textListTitle,
        style = TextStyle(
          fontSize = 16.dpText,
          fontWeight = FontWeight.W600,
          platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
      )
      Box(
        modifier = Modifier
          .height(24.dp)
          .clip(RoundedCornerShape(32.dp))
          .background(Color(0xFFF1F1F3))
          .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = stringResource(R.string.pages_profile_recharge),
          color = Color(0xFF191919),
          style = TextStyle(
            fontSize = 12.dpText,
            fontWeight = FontWeight.W500,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
          ),
        )
      }
    }
    val totalTokens = formatTokenCompact(stats?.tokenTotal)
    val remainingTokens = formatTokenCompact(stats?.tokenRemaining)
    val todayConsumed = formatTokenCompact(stats?.todayConsumed)
    // Three equal-weight columns aligned start, center and end spread the metrics across the
    // card's full width.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(top = 14.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top,
    ) {
      TokenMetricColumn(
        value = totalTokens,
        label = stringResource(R.string.pages_profile_token_today_tokens),
        modifier = Modifier.weight(1f),
      )
      TokenMetricColumn(
        value = remainingTokens,
        label = stringResource(R.string.pages_profile_token_remaining_available),
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.CenterHorizontally,
        textAlign = TextAlign.Center,
      )
      TokenMetricColumn(
        value = todayConsumed,
        label = stringResource(R.string.pages_profile_token_today_used),
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.End,
        textAlign = TextAlign.End,
      )
    }
  }
}

@Composable
private fun TokenMetricColumn(
  modifier: Modifier = Modifier,
  value: String,
  label: String,
  horizontalAlignment: Alignment.Horizontal = Alignment.Start,
  textAlign: TextAlign = TextAlign.Start,
) {
  // The fixed 48dp height with SpaceBetween pins the value to the top and the label to the bottom,
  // so the labels line up across columns whatever the value text.
  Column(
    modifier = modifier.height(48.dp),
    verticalArrangement = Arrangement.SpaceBetween,
    horizontalAlignment = horizontalAlignment,
  ) {
    Text(
      text = value,
      color = UniClawDesignSpec.Colors.textListTitle,
      style = TextStyle(
        fontSize = 24.dpText,
        fontWeight = FontWeight.W600,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
      ),
      textAlign = textAlign,
    )
    Text(
      text = label,
      modifier = Modifier.padding(top = 4.dp),
      color = UniClawDesignSpec.Colors.textSecondary,
      style = TextStyle(
        fontSize = 12.dpText,
        fontWeight = FontWeight.W400,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
      ),
      textAlign = textAlign,
    )
  }
}

/**
 * Turns a nullable token count into a short label: null gives "0", counts under 1,000 show as
 * plain digits, and larger counts are scaled to a K, M or B suffix. For example 999 gives "999",
 * 1_500 gives "1.5K" and 3_000_000 gives "3M".
 */
private fun formatTokenCompact(value: Long?): String {
  // A missing stat shows as "0" rather than a dash.
  val v = value ?: return "0"
  // Negative values are rendered as infinity.
  if (v < 0L) return "∞"
  return when {
    // Larger units are checked first so that millions never show as thousands. Each threshold
    // sits where the one-decimal label would round up to 1000, so a count such as 999_999 takes
    // the M branch and prints as "1.0M" rather than "1000.0K".
    v >= 999_950_000L -> formatCompact(v / 1_000_000_000.0, "B")
    v >= 999_950L -> formatCompact(v / 1_000_000.0, "M")
    // The B branch is the largest unit, so very large counts keep growing in B; for example
    // 5_000_000_000_000 prints as "5000B".
    v >= 1_000L -> formatCompact(v / 1_000.0, "K")
    else -> v.toString()
  }
}

/**
 * Prints whole quotients with no decimal and others with one decimal using Locale.US, so the
 * separator is always a dot. The whole-number test uses the raw quotient, so 2_000_000 gives "2M"
 * while 1_999_960 (1.99996) gives "2.0M".
 */
private fun formatCompact(value: Double, suffix: String): String {
  val num = if (value % 1.0 == 0.0) value.toLong().toString() else String.format(java.util.Locale.US, "%.1f", value)
  return "$num$suffix"
}

@Composable
private fun ProfileActionsModule(
  onInviteRecordsClick: () -> Unit,
  onFeedbackClick: () -> Unit,
  onSettingsClick: () -> Unit,
) {
  // The card is clipped to its shape so the row click feedback and dividers stay inside the
  // rounded corners.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = pageHorizontalPadding)
      .padding(top = UniClawDesignSpec.Spacing.entryItemGap)
      .clip(UniClawPageStyle.defaultCardShape)
      .background(UniClawPageStyle.cardBackground)
      .border(0.5.dp, UniClawPageStyle.cardStroke, UniClawPageStyle.defaultCardShape),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    ProfileActionRow(
      title = stringResource(R.string.pages_settings_invite_users),
      iconRes = R.drawable.profile_invite_menu_record_icon,
      iconSize = 20.dp,
      onClick = onInviteRecordsClick,
    )
    // The dividers are inset 16dp on each side, so they do not reach the card's edges.
    HorizontalDivider(
      modifier = Modifier.padding(horizontal = 16.dp),
      thickness = UniClawPageStyle.hairlineThickness,
      color = UniClawPageStyle.cardItemDivider,
    )
    ProfileActionRow(
      title = stringResource(R.string.pages_settings_user_feedback),
      iconRes = R.drawable.profile_invite_feedback_menu_icon,
      iconSize = 20.dp,
      onClick = onFeedbackClick,
    )
    HorizontalDivider(
      modifier = Modifier.padding(horizontal = 16.dp),
      thickness = UniClawPageStyle.hairlineThickness,
      color = UniClawPageStyle.cardItemDivider,
    )
    ProfileActionRow(
      title = stringResource(R.string.pages_profile_settings),
      iconRes = R.drawable.profile_invite_settings_menu_icon,
      iconSize = 20.dp,
      onClick = onSettingsClick,
    )
  }
}

/**
 * One 48dp entry row made of an icon, a title and a trailing arrow; the whole row is the click
 * target.
 */
@Composable
private fun ProfileActionRow(
  title: String,
  iconRes: Int,
  iconSize: Dp = 24.dp,
  onClick: () -> Unit,
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(48.dp)
      .uniclawClickable(
        shape = RoundedCornerShape(16.dp),
        onClick = onClick,
      )
      .padding(horizontal = 18.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // tint Unspecified keeps the drawable's own colors instead of applying the content color. The
    // description is null because the title beside the icon already labels the row.
    Icon(
      painter = painterResource(id = iconRes),
      contentDescription = null,
      modifier = Modifier.size(iconSize),
      tint = Color.Unspecified,
    )
    // Weight 1 pushes the trailing arrow to the end; long titles are cut to one line with an
    // ellipsis.
    Text(
      text = title,
      modifier = Modifier
        .weight(1f)
        .padding(start = 12.dp),
      color = UniClawDesignSpec.Colors.textPrimary,
      style = TextStyle(
        fontSize = 16.dpText,
        fontWeight = FontWeight.W400,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
      ),
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    UniClawEntryTrailingArrow()
  }
}

/**
 * The caller's modifier comes first, so its width and padding apply outside the banner's own
 * height, clip, border and click handling.
 */
@Composable
private fun ProfileInviteBanner(
  modifier: Modifier = Modifier,
  onClick: () -> Unit,
) {
  val bannerShape = RoundedCornerShape(16.dp)
  // Crop fills the 120dp height at whatever width the caller gives, cutting off any overflow. The
  // border is drawn after the clip, along the same rounded shape.
  Image(
    painter = painterResource(R.drawable.profile_invite_banner),
    contentDescription = stringResource(R.string.pages_invite_users_title),
    modifier = modifier
      .height(120.dp)
      .clip(bannerShape)
      .border(3.dp, UniClawDesignSpec.Colors.bgSurface, bannerShape)
      .uniclawClickable(
        shape = bannerShape,
        onClick = onClick,
      ),
    contentScale = ContentScale.Crop,
  )
}
