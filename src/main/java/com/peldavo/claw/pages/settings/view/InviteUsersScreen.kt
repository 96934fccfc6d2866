/*
 * Renders the invite-users settings page: a header range from the first of the current month to
 * today, content built by InviteUsersContent, and an invite-link dialog and share sheet toggled by
 * two remembered boolean states. InviteUsersScreen refreshes the ProfileViewModel once on entry
 * and resolves localized strings during composition. It hands those strings and the clipboard
 * service to the copy and share handlers, which run later from click callbacks outside
 * composition. copyInviteLink and openShareSheet both trim the view model's inviteLink and show
 * the failure toast when it is blank, so only a non-blank link reaches the clipboard or sets the
 * flag that composes UniClawShareSheet. Record rows format reward counts through formatTokenCount
 * and dates through formatInviteRecordDate.
 */
package com.peldavo.claw.pages.settings.view

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.share.UniClawSharePayload
import com.peldavo.claw.common.share.UniClawShareSheet
import com.peldavo.claw.common.ui.GroupStyleTopBarPageLayout
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.uniclawCardSurface
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.pages.profile.model.InviteRecord
import com.peldavo.claw.pages.profile.view.ProfileInviteLinkDialog
import com.peldavo.claw.pages.profile.viewmodel.ProfileViewModel
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.math.round

/**
 * Header range format with zero-padded month and day, applied to both ends of the range built in
 * buildInviteDateRangeText.
 */
private val InviteDateRangeFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd")

/**
 * Display format for record dates: single-letter M and d drop leading zeros, and seconds are left
 * out even when the source text has them.
 */
private val InviteRecordDateFormatter = DateTimeFormatter.ofPattern("yyyy.M.d HH:mm")

/**
 * Tried in this order after the ISO instant attempt. The last entry equals the display format, so
 * text already in display form parses and is reprinted unchanged. None of these patterns carries a
 * zone, so their values are shown as written, not shifted to the device zone.
 */
private val InviteRecordDateParsers = listOf(
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
    DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss"),
    DateTimeFormatter.ofPattern("yyyy.M.d HH:mm")
)

@Composable
fun InviteUsersScreen(model: ProfileViewModel = viewModel()) {
    val context = LocalContext.current
    // May be null. The nullable manager is passed on unchanged, and copyInviteLink turns a null
    // into the failure toast.
    val clipboardManager = context.getSystemService(ClipboardManager::class.java)
    // Resolved here because stringResource works only during composition, while copyInviteLink and
    // openShareSheet run later from click callbacks and need plain strings.
    val copySuccessText = stringResource(R.string.pages_invite_users_copy_success)
    val copyFailedText = stringResource(R.string.pages_invite_users_copy_failed)
    val shareTitle = stringResource(R.string.pages_profile_invite_dialog_share_title)
    val shareDesc = stringResource(R.string.pages_profile_invite_dialog_share_desc)
    // Computed once per entry into composition. If the screen stays open across a month boundary,
    // the range is not rebuilt.
    val dateRangeText = remember { buildInviteDateRangeText() }
    val scrollState = rememberScrollState()
    // The checks of these flags' .value below are read during composition, so changing a flag
    // recomposes the page and adds or drops the dialog or share sheet.
    val showInviteDialog = remember { mutableStateOf(false) }
    val showShareSheet = remember { mutableStateOf(false) }

    // Keyed on Unit, so the refresh runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        model.refresh(false)
    }

    PageWrapper(viewModel = model) {
        GroupStyleTopBarPageLayout(
            title = stringResource(R.string.pages_invite_users_title),
            onBackClick = NavigateBack,
            dividerColor = UniClawPageStyle.topBarDivider,
            // The composable-lambda classes are called directly: the function-type bridge Compose
            // would need for passing them as lambdas does not exist.
            trailingContent = { InviteDateRangeText(dateRangeText)() },
        ) {
            // Receives the scroll state, both visibility flags and every input the copy handler
            // needs, and is invoked with the content lambda's receiver.
            InviteUsersContent(
                scrollState,
                model,
                showInviteDialog,
                context,
                copyFailedText,
                copySuccessText,
                clipboardManager,
                showShareSheet,
            )(this)
        }

        // The dismiss action gets the same flag that controls this dialog. The copy and share
        // actions get the inputs that copyInviteLink and openShareSheet take.
        if (showInviteDialog.value) {
            ProfileInviteLinkDialog(
                inviteLink = model.inviteLink,
                onDismiss = HideInviteDialogAction(showInviteDialog),
                onCopy = CopyInviteLinkAction(model, context, copyFailedText, copySuccessText, clipboardManager),
                onShare = OpenShareSheetAction(model, context, copyFailedText, showShareSheet),
            )
        }

        if (showShareSheet.value) {
            // The shared link is trimmed, while InviteLinkCard displays the untrimmed value.
            UniClawShareSheet(
                payload = UniClawSharePayload(
                    title = shareTitle,
                    description = shareDesc,
                    webpageUrl = model.inviteLink.trim()
                ),
                onDismiss = HideShareSheetAction(showShareSheet),
                onCopy = CopyInviteLinkCallback(model, context, copyFailedText, copySuccessText, clipboardManager),
            )
        }
    }
}

@Composable
internal fun InviteSummaryCard(
    modifier: Modifier = Modifier,
    title: String,
    value: String
) {
    // The value color depends on matching the localized success-count label. A card whose title
    // equals that string shows its value in blue, and any other title, including one that differs
    // only by whitespace, shows near-black.
    val valueColor = when (title) {
        stringResource(R.string.pages_invite_users_success_count) -> Color(0xFF3AAFDA)
        else -> Color(0xFF191919)
    }
    // The fixed 88dp height minus 32dp of vertical padding leaves 56dp, exactly the 32dp value
    // line plus the 4dp gap plus the 20dp title line.
    Column(
        modifier = modifier
            .height(88.dp)
            .background(Color.White, RoundedCornerShape(16.dp))
            .border(0.5.dp, Color.White.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
            .padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = value,
            color = valueColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                fontSize = 24.dpText,
                fontWeight = FontWeight.W600,
                lineHeight = 32.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        Text(
            text = title,
            modifier = Modifier.padding(top = 4.dp),
            color = Color(0xFF8A8A8A),
            style = TextStyle(
                fontSize = 12.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 20.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

@Composable
internal fun InviteLinkCard(
    inviteLink: String,
    onCopyClick: () -> Unit,
    onShareClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(170.dp)
            .background(Color.White, RoundedCornerShape(16.dp))
            .padding(start = 18.dp, end = 18.dp, top = 12.dp, bottom = 16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.pages_invite_users_link_title),
            color = Color(0xFF191919),
            style = TextStyle(
                fontSize = 16.dpText,
                fontWeight = FontWeight.W500,
                lineHeight = 24.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        Text(
            text = stringResource(R.string.pages_invite_users_link_desc),
            modifier = Modifier.padding(top = 4.dp),
            color = Color(0xFF8A8A8A),
            style = TextStyle(
                fontSize = 12.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 20.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .height(30.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the link box whatever width is left after the 30dp copy icon and
            // the 6dp spacing.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(30.dp)
                    .background(Color(0xFFF8F8F8), RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // A blank link shows a dash. Otherwise the untrimmed link is shown on one line and
                // cut with an ellipsis.
                Text(
                    text = inviteLink.ifBlank { "-" },
                    color = Color(0xFF8A8A8A),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(
                        fontSize = 12.dpText,
                        fontWeight = FontWeight.W400,
                        lineHeight = 18.dpText,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
            }

            // The icon itself is the copy control, and onCopyClick is the only copy entry point on
            // this card.
            Image(
                painter = painterResource(R.drawable.invite_users_copy_icon),
                contentDescription = stringResource(R.string.pages_invite_users_copy_button),
                modifier = Modifier
                    .size(30.dp)
                    .uniclawClickable(shape = RoundedCornerShape(8.dp), onClick = onCopyClick)
            )
        }

        // align centers only this button inside the start-aligned column.
        InviteShareFriendButton(
            onClick = onShareClick,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 12.dp)
        )
    }
}

@Composable
private fun InviteShareFriendButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A radius larger than half of the 40dp height is clamped by the shape, which gives fully
    // rounded pill ends.
    val shape = RoundedCornerShape(999.dp)

    // Modifier order matters here. The shadow comes before clip so it is drawn outside the clipped
    // pill. clickable comes before padding, so the whole 160 by 40dp pill is the touch area.
    Row(
        modifier = modifier
            .width(160.dp)
            .height(40.dp)
            .shadow(
                elevation = 16.dp,
                shape = shape,
                ambientColor = UniClawDesignSpec.Colors.brandGreen.copy(alpha = 0.2f),
                spotColor = UniClawDesignSpec.Colors.brandGreen.copy(alpha = 0.2f)
            )
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        UniClawDesignSpec.Colors.brandGreen,
                        Color(0xFF62BD49)
                    )
                )
            )
            .border(2.dp, Color.White, shape)
            .uniclawClickable(shape = shape, onClick = onClick)
            .padding(start = 20.dp, end = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.invite_users_share_friend_arrow_icon),
            contentDescription = null,
            modifier = Modifier.size(22.dp)
        )
        Text(
            text = stringResource(R.string.pages_invite_users_share_invite_friend),
            modifier = Modifier.padding(start = 6.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            color = Color.White,
            style = TextStyle(
                fontSize = 15.dpText,
                fontWeight = FontWeight.W600,
                lineHeight = 24.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

@Composable
internal fun InviteRecordsCard(records: List<InviteRecord>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .uniclawCardSurface()
            .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = if (records.isNotEmpty()) 8.dp else 12.dp)
    ) {
        Text(
            text = stringResource(R.string.pages_invite_users_records_title),
            color = UniClawDesignSpec.Colors.textPrimary,
            style = UniClawDesignSpec.Type.listTitle
        )

        if (records.isEmpty()) {
            Text(
                text = stringResource(R.string.pages_invite_users_records_empty),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 28.dp, bottom = 28.dp),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = UniClawDesignSpec.Type.listPreview,
                textAlign = TextAlign.Center
            )
        } else {
            Column(modifier = Modifier.padding(top = 8.dp)) {
                // A divider goes between rows only. With three records, two dividers are drawn and
                // none follows the last row.
                records.forEachIndexed { index, record ->
                    InviteRecordRow(record = record)
                    if (index != records.lastIndex) {
                        HorizontalDivider(
                            thickness = UniClawPageStyle.hairlineThickness,
                            color = UniClawPageStyle.cardItemDivider
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun InviteRecordRow(record: InviteRecord) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 96dp phone and date column plus the weighted spacer push the reward and the
        // status pill to the row's end edge.
        Column(
            modifier = Modifier.width(96.dp),
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = record.phone,
                color = UniClawDesignSpec.Colors.textPrimary,
                style = UniClawDesignSpec.Type.listPreview.copy(color = UniClawDesignSpec.Colors.textPrimary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = formatInviteRecordDate(record.registeredAt),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = UniClawDesignSpec.Type.meta,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(modifier = Modifier.weight(1f))

        // The reward uses the same compact scale as the summary. A negative value is clamped, so
        // it shows "+0".
        Text(
            text = "+${formatRewardToken(record.rewardToken)}",
            modifier = Modifier.width(64.dp),
            color = UniClawDesignSpec.Colors.textPrimary,
            style = UniClawDesignSpec.Type.listTitle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.End
        )

        // Uses the same case-insensitive "issued" test as displayStatus, so the green styling and
        // the rewarded label always appear together.
        RewardStatusPill(
            text = displayStatus(record),
            rewarded = record.status.equals("issued", ignoreCase = true),
            modifier = Modifier.padding(start = 12.dp)
        )
    }
}

@Composable
private fun RewardStatusPill(
    text: String,
    rewarded: Boolean,
    modifier: Modifier = Modifier
) {
    // The fixed 52dp width means a long no-reward reason is cut to one line with an ellipsis.
    Box(
        modifier = modifier
            .width(52.dp)
            .height(23.dp)
            .background(
                color = if (rewarded) UniClawDesignSpec.Colors.brandGreen.copy(alpha = 0.1f) else UniClawDesignSpec.Colors.bgSecondary,
                shape = RoundedCornerShape(999.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (rewarded) UniClawDesignSpec.Colors.brandGreen else UniClawDesignSpec.Colors.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                fontSize = 12.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 19.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

@Composable
internal fun InviteHeroCard(onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // aspectRatio derives height from the available width; for example, a 342dp-wide card is about
    // 111dp tall.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(3.0810812f)
            .background(Color.White, shape)
            .border(2.dp, Color.White, shape)
            .uniclawClickable(shape = shape, onClick = onClick)
    ) {
        Image(
            painter = painterResource(R.drawable.invite_users_hero_banner),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
    }
}

/**
 * Copies the trimmed invite link as plain text and reports the outcome with a short toast. A blank
 * link counts as a failure and never touches the clipboard.
 */
internal fun copyInviteLink(
    model: ProfileViewModel,
    context: Context,
    copyFailedText: String,
    copySuccessText: String,
    manager: ClipboardManager?
) {
    // Trimming keeps surrounding whitespace out of both the blank check and the copied text.
    val inviteLink = model.inviteLink.trim()
    if (inviteLink.isBlank()) {
        UniClawToast.show(context, copyFailedText, Toast.LENGTH_SHORT)
        return
    }
    // If manager is null, the !! throws inside runCatching, so the call ends in the failure toast
    // instead of propagating. Any exception from setPrimaryClip is handled the same way.
    val copied = runCatching {
        manager!!.setPrimaryClip(ClipData.newPlainText("invite_link", inviteLink))
    }
    if (copied.isSuccess) {
        UniClawToast.show(context, copySuccessText, Toast.LENGTH_SHORT)
    } else {
        UniClawToast.show(context, copyFailedText, Toast.LENGTH_SHORT)
    }
}

/**
 * Only raises the share-sheet flag. A blank trimmed link instead shows the copy-failed text, which
 * is reused as the share error message.
 */
internal fun openShareSheet(
    model: ProfileViewModel,
    context: Context,
    copyFailedText: String,
    showShareSheet: MutableState<Boolean>
) {
    if (model.inviteLink.trim().isBlank()) {
        UniClawToast.show(context, copyFailedText, Toast.LENGTH_SHORT)
        return
    }
    showShareSheet.value = true
}

/**
 * Summary values use the same compact scale as the per-record rewards.
 */
internal fun formatSummaryValue(value: Long): String {
    return formatTokenCount(value)
}

private fun formatRewardToken(value: Long): String = formatTokenCount(value)

// Counts from ten thousand use the "W" suffix, from one thousand the "K" suffix.
private fun formatTokenCount(value: Long): String {
    // Negative input is clamped, so -5 is shown as "0".
    val safeValue = value.coerceAtLeast(0)
    return when {
        // Thresholds are checked from large to small. 12345 becomes 1.2345 and then "1.2W", and
        // 1500 becomes "1.5K". 9999 becomes 9.999, which formatCompact rounds to "10K", not to a W
        // value.
        safeValue >= 10_000L -> formatCompact(safeValue / 10_000.0, "W")
        safeValue >= 1_000L -> formatCompact(safeValue / 1_000.0, "K")
        else -> safeValue.toString()
    }
}

private fun formatCompact(number: Double, suffix: String): String {
    val rounded = round(number)
    // The value counts as whole when it lies within 0.01 of the nearest integer. For example,
    // 10050 gives 1.005, which prints as "1W". 1960 gives 1.96, which is 0.04 away from 2, so it
    // prints as "2.0K".
    val text = if (kotlin.math.abs(number - rounded) < 0.01) {
        rounded.toLong().toString()
    } else {
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        String.format(Locale.US, "%.1f", number)
    }
    return "$text$suffix"
}

// Tries an ISO instant first, then the known local date-time patterns; unparsable text is shown as is.
private fun formatInviteRecordDate(rawText: String): String {
    // Whitespace-only or empty input is shown as "--".
    val normalized = rawText.trim()
    if (normalized.isBlank()) {
        return "--"
    }

    // Instant.parse accepts only ISO-8601 instants with a Z or an offset. A match is converted to
    // the device's default zone before formatting, and any parse error yields null so the local
    // patterns are tried next.
    runCatching {
        Instant.parse(normalized)
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime()
            .format(InviteRecordDateFormatter)
    }.getOrNull()?.let { return it }

    // forEach is inline, so the return inside the lambda exits formatInviteRecordDate with the
    // first pattern that parses.
    InviteRecordDateParsers.forEach { formatter ->
        try {
            return LocalDateTime.parse(normalized, formatter)
                .format(InviteRecordDateFormatter)
        } catch (e: DateTimeParseException) {
            // Not this pattern, try the next one.
        }
    }

    // Text that no pattern accepts is shown trimmed but otherwise as received.
    return normalized
}

@Composable
private fun displayStatus(record: InviteRecord): String {
    // Status matching ignores case, so "ISSUED" and "Issued" also show the rewarded label.
    if (record.status.equals("issued", ignoreCase = true)) {
        return stringResource(R.string.pages_invite_users_status_rewarded)
    }
    // For any other status, a non-blank trimmed reason is shown in place of the pending label.
    val reason = record.noRewardReason.trim()
    return reason.ifBlank { stringResource(R.string.pages_invite_users_status_pending) }
}

private fun buildInviteDateRangeText(): String {
    val today = LocalDate.now()
    // On the first day of a month, start and today are the same date, so both halves of the range
    // are equal.
    val start = today.withDayOfMonth(1)
    return "${start.format(InviteDateRangeFormatter)}-${today.format(InviteDateRangeFormatter)}"
}
