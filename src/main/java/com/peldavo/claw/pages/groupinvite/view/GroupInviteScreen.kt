/*
 * Shows a group invite page that resolves the group, inviter and invite ids from its arguments or
 * a stored pending invite, loads the group's info and the user's membership, and offers one button
 * to join or open the group chat. Without a session it stores the invite and routes to login
 * instead. A LaunchedEffect keyed on the three resolved ids fills remembered state holders, which
 * the layout reads to pick the card title, the button label and whether the button is enabled.
 * Joining runs in the composition's coroutine scope. A success or an already-in-group error clears
 * the pending invite and opens the chat; any other failure shows the error on the card and as a
 * toast.
 */
package com.peldavo.claw.pages.groupinvite.view

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.GroupStyleTopBarPageLayout
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.getPageHorizontalPadding
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Each blank or whitespace-only argument falls back to the matching field of the stored pending
 * invite, and inviteId defaults to inviterId when it is not passed.
 */
@Composable
fun GroupInviteScreen(
  groupId: String,
  inviterId: String,
  inviteId: String = inviterId,
) {
  val context = LocalContext.current
  val coroutineScope = rememberCoroutineScope()
  val api = remember { ChatApi() }
  // Read once per composition, since remember has no keys, so a pending invite saved later is not
  // seen by this screen.
  val invite = remember { AuthState.pendingGroupInvite() }
  // For example, groupId "  " with a stored invite groupId "g1" gives "g1"; if both are blank the
  // result is "" and the effect reports an invalid invite.
  val resolvedGroupId = groupId.trim().ifBlank { invite?.groupId.orEmpty() }
  val resolvedInviterId = inviterId.trim().ifBlank { invite?.inviterId.orEmpty() }
  // Without a known invite id the inviter id is used in its place.
  val resolvedInviteId = inviteId.trim().ifBlank { invite?.inviteId.orEmpty() }.ifBlank {
    resolvedInviterId
  }
  // Keyed on the group id, so a different group starts again with empty values and loading true.
  val groupName = remember(resolvedGroupId) { mutableStateOf("") }
  val groupAvatar = remember(resolvedGroupId) { mutableStateOf("") }
  val loading = remember(resolvedGroupId) { mutableStateOf(true) }
  val errorMessage = remember(resolvedGroupId) { mutableStateOf("") }
  val isMember = remember(resolvedGroupId) { mutableStateOf(false) }
  val joining = remember(resolvedGroupId, resolvedInviterId, resolvedInviteId) { mutableStateOf(false) }
  val joinFailed = remember(resolvedGroupId, resolvedInviterId, resolvedInviteId) { mutableStateOf(false) }
  // Restarts, cancelling any earlier run, whenever a resolved id changes.
  LaunchedEffect(resolvedGroupId, resolvedInviterId, resolvedInviteId) {
    if (!AuthState.hasSession()) {
      // Keep the invite so it can be picked up again after logging in.
      if (resolvedGroupId.isNotBlank() && resolvedInviterId.isNotBlank()) {
        AuthState.savePendingGroupInvite(resolvedGroupId, resolvedInviterId, resolvedInviteId)
      }
      RouterManager.navigate("pages/login")
      return@LaunchedEffect
    }
    // Reaching here means a session exists but the ids are incomplete; the error disables the
    // button because joinFailed is still false.
    if (resolvedGroupId.isBlank() || resolvedInviterId.isBlank()) {
      loading.value = false
      errorMessage.value = context.getString(R.string.pages_group_invite_invalid)
      return@LaunchedEffect
    }
    loading.value = true
    errorMessage.value = ""
    // A failure here is turned into the card's error text, using the not-found string when the
    // exception has no message.
    runCatching { api.getGroupInviteInfo(resolvedGroupId, resolvedInviteId) }
      .onSuccess { info ->
        groupName.value = info.name
        groupAvatar.value = info.avatar
        // A failed membership lookup counts as not a member, so the button offers to join; joining
        // then takes the already-in-group path if the user was in fact a member.
        runCatching {
          val userId = AuthState.userId()
          // The user is a member when the group's member list holds an entry with the current
          // user's id.
          api.getGroupMembers(userId, resolvedGroupId).any { it.userId == userId }
        }.onSuccess { inGroup -> isMember.value = inGroup }
          .onFailure { isMember.value = false }
      }.onFailure { e ->
        errorMessage.value =
          normalizeGroupInviteError(
            e.message.orEmpty(),
            context.getString(R.string.pages_group_invite_not_found),
          )
      }
    // Runs after either branch, so the subtitle and button leave the loading state even when the
    // info request failed.
    loading.value = false
  }

  GroupStyleTopBarPageLayout(title = stringResource(R.string.pages_group_invite_title)) {
    Box(
      modifier =
        Modifier
          .fillMaxSize()
          .background(UniClawPageStyle.pageBackground)
          .padding(horizontal = getPageHorizontalPadding(), vertical = 0.dp),
      contentAlignment = Alignment.TopCenter,
    ) {
      Column(
        modifier =
          Modifier
            .fillMaxWidth()
            .padding(top = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
      ) {
        // The loading text takes priority, then any error, then the group name, then a generic
        // fallback.
        val subtitle =
          when {
            loading.value -> stringResource(R.string.pages_group_invite_loading)
            errorMessage.value.isNotBlank() -> errorMessage.value
            else ->
              groupName.value.ifBlank {
                stringResource(R.string.pages_group_invite_group_fallback)
              }
          }
        // The card receives the same text as its title, so during loading or an error the avatar
        // initial comes from that text.
        GroupInviteCard(
          title = subtitle,
          avatarName = groupAvatar.value,
          hasError = errorMessage.value.isNotBlank(),
        )
        Spacer(modifier = Modifier.height(24.dp))

        val actionText =
          when {
            loading.value -> stringResource(R.string.pages_group_invite_loading)
            isMember.value -> stringResource(R.string.pages_group_invite_open_chat)
            else -> stringResource(R.string.pages_group_invite_join)
          }
        // An error from loading the invite disables the button until the effect runs again. An
        // error set by a failed join leaves it enabled so the user can retry.
        val enabled =
          !loading.value && (errorMessage.value.isBlank() || joinFailed.value) && !joining.value
        UniClawActionButton(
          text = actionText,
          onClick = {
            if (isMember.value) {
              AuthState.clearPendingGroupInvite()
              openGroupChat(resolvedGroupId, groupName)
            } else {
              // Set before the coroutine starts, so the button is disabled at once and a second
              // tap cannot start another join.
              joining.value = true
              coroutineScope.launch {
                // runCatching also catches cancellation, which the failure branch rethrows so a
                // cancelled scope is not reported as a join error.
                val result = runCatching { api.joinGroupByInvite(resolvedGroupId, resolvedInviterId) }
                // Cleared before the result is handled, so a failure leaves the button enabled for
                // a retry.
                joining.value = false
                result
                  .onSuccess {
                    isMember.value = true
                    AuthState.clearPendingGroupInvite()
                    openGroupChat(resolvedGroupId, groupName)
                  }.onFailure { e ->
                    if (e is CancellationException) throw e
                    val message = e.message.orEmpty()
                    // An "already in group" reply is handled like a successful join.
                    if (isAlreadyInGroupError(message)) {
                      isMember.value = true
                      AuthState.clearPendingGroupInvite()
                      openGroupChat(resolvedGroupId, groupName)
                    } else {
                      // Marks the error as coming from a join, which keeps the button enabled
                      // despite the error text.
                      joinFailed.value = true
                      showError(context, errorMessage, message)
                    }
                  }
              }
            }
          },
          modifier = Modifier.fillMaxWidth(),
          enabled = enabled,
        )
      }
    }
  }
}

/**
 * Draws the rounded invite card with the group avatar, a title that turns to the danger colour
 * when hasError is set, and a fixed description line.
 */
@Composable
private fun GroupInviteCard(
  title: String,
  avatarName: String,
  hasError: Boolean,
) {
  val cardShape = RoundedCornerShape(20.dp)
  Column(
    modifier =
      Modifier
        .fillMaxWidth()
        .clip(cardShape)
        .background(UniClawPageStyle.cardBackground, cardShape)
        .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, cardShape)
        .padding(horizontal = 24.dp, vertical = 28.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Top,
  ) {
    // Takes the first character of the title, so "Group" gives "G"; a blank title uses the
    // fallback string instead.
    val initial = title.take(1).ifBlank { stringResource(R.string.common_avatar_fallback_group) }
    AvatarView(
      initial,
      false,
      72.dp,
      avatarUrl = avatarName,
      fallbackLabel = initial,
      avatarRole = AvatarRole.GROUP,
    )
    Text(
      text = title,
      modifier = Modifier.padding(top = 16.dp),
      color = if (hasError) UniClawDesignSpec.Colors.dangerActionText else UniClawDesignSpec.Colors.textPrimary,
      textAlign = TextAlign.Center,
      style =
        TextStyle(
          fontSize = 18.dpText,
          fontWeight = FontWeight.W600,
          lineHeight = 24.dpText,
          platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
      maxLines = 2,
      overflow = TextOverflow.Ellipsis,
    )
    Text(
      text = stringResource(R.string.pages_group_invite_card_desc),
      modifier = Modifier.padding(top = 10.dp),
      style = UniClawDesignSpec.Type.listPreview,
      color = UniClawDesignSpec.Colors.textSecondary,
      textAlign = TextAlign.Center,
    )
  }
}

/**
 * Reduces a raw server message to the text shown to the user by mapping several known wordings to
 * one fixed message each, and passes any other message through trimmed.
 */
private fun normalizeGroupInviteError(raw: String, fallback: String): String {
  // The return inside ifBlank leaves the whole function, so blank input yields the fallback.
  val text = raw.trim().ifBlank { return fallback }
  return when {
    text.contains("不存在") ||
      text.contains("解散") ||
      text.contains("not found", ignoreCase = true) -> "该群不存在"
    // Both phrases must appear; a message containing only one of them is passed through unchanged.
    text.contains("人数") && text.contains("上限") -> "该群人数已达上限"
    else -> text
  }
}

/**
 * Matches either fixed phrase, or "already" in any letter case anywhere in the trimmed message.
 */
private fun isAlreadyInGroupError(message: String): Boolean {
  val text = message.trim()
  return text.contains("已经在群中") ||
    text.contains("已在该群") ||
    text.contains("already", ignoreCase = true)
}

/**
 * Navigates to the group chat route, using the loaded group name as the title segment.
 */
private fun openGroupChat(groupId: String, groupName: MutableState<String>) {
  val resolved = groupId.trim()
  // A blank id makes no navigation.
  if (resolved.isBlank()) return
  // For group id "g1" with no loaded name, the route becomes pages/chat/g1/<GROUP type
  // value>/g1?rawConversationId=GROUPg1, with each segment URI-encoded.
  val name = groupName.value.trim().ifBlank { resolved }
  RouterManager.navigate(
    "pages/chat/${Uri.encode(resolved)}/${ConversationType.GROUP.value}/" +
      "${Uri.encode(name)}?rawConversationId=${Uri.encode("GROUP$resolved")}",
  )
}

/**
 * Stores the normalized text in the card's error state and shows the same text in a short toast,
 * using the join-failed string when the message is blank.
 */
private fun showError(context: Context, errorMessage: MutableState<String>, message: String) {
  val text =
    normalizeGroupInviteError(
      message,
      context.getString(R.string.pages_group_invite_join_failed),
    )
  errorMessage.value = text
  UniClawToast.show(context, text, Toast.LENGTH_SHORT)
}
