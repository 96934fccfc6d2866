/*
 * Shows a modal group-invite card whenever the shared invite controller holds a request, and
 * drives it from validation through join or open-chat. The host collects the controller's payload
 * and passes it to a stateful dialog. On the first composition for a set of ids, that dialog
 * checks the ids and the session, loads group info and membership, and then hands display text,
 * flags and callbacks to a stateless card. Confirming either opens the group chat at once or calls
 * the join API first. Every confirm and every cancel marks the deep link consumed through
 * GroupInviteDeepLink, keyed by group and inviter.
 */
package com.peldavo.claw.pages.groupinvite.view

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.peldavo.claw.R
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.UniClawDialogPrimaryButton
import com.peldavo.claw.common.ui.UniClawDialogSecondaryButton
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.features.groupinvite.GroupInviteDeepLink
import com.peldavo.claw.features.groupinvite.GroupInviteDialogController
import com.peldavo.claw.features.groupinvite.GroupInvitePayload
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Renders nothing while the controller's request is null, so the dialog appears and disappears
 * with that state.
 */
@Composable
fun GroupInviteDialogHost() {
    val payload by GroupInviteDialogController.request.collectAsStateWithLifecycle()
    val current = payload ?: return
    GroupInviteDialog(payload = current, onDismiss = { GroupInviteDialogController.dismiss() })
}

/**
 * Holds all invite state and side effects; the card below only displays values and reports clicks
 * back here.
 */
@Composable
private fun GroupInviteDialog(
    payload: GroupInvitePayload,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept across recompositions so the load effect and the join coroutine use the same client
    // instance.
    val api = remember { ChatApi() }
    val groupId = payload.groupId.trim()
    val inviterId = payload.inviterId.trim()
    // A blank invite id falls back to the inviter id, e.g. inviteId "  " with inviterId "u1" gives
    // "u1", which is then used for the info lookup.
    val inviteId = payload.inviteId.trim().ifBlank { inviterId }
    // Display state is keyed on groupId alone, so switching groups resets name, avatar, loading,
    // membership and error.
    var groupName by remember(groupId) { mutableStateOf("") }
    var groupAvatar by remember(groupId) { mutableStateOf("") }
    var loading by remember(groupId) { mutableStateOf(true) }
    // The join flags are keyed on all three ids, so any change to the invite clears an in-flight
    // or failed join.
    var joining by remember(groupId, inviterId, inviteId) { mutableStateOf(false) }
    var isMember by remember(groupId) { mutableStateOf(false) }
    var errorMessage by remember(groupId) { mutableStateOf("") }
    var joinFailed by remember(groupId, inviterId, inviteId) { mutableStateOf(false) }

    // Reruns whenever an id changes, and validates before any network call.
    LaunchedEffect(groupId, inviterId, inviteId) {
        if (groupId.isBlank() || inviterId.isBlank()) {
            loading = false
            errorMessage = context.getString(R.string.pages_group_invite_invalid)
            return@LaunchedEffect
        }
        // Without a session the invite is stored for after login; onDismiss is called directly
        // here, so this path does not mark the deep link consumed.
        if (!AuthState.hasSession()) {
            AuthState.savePendingGroupInvite(groupId, inviterId, inviteId)
            onDismiss()
            RouterManager.navigate("pages/login")
            return@LaunchedEffect
        }
        loading = true
        errorMessage = ""
        // Only a failure of the info request sets an error; a failing membership lookup is caught
        // on its own and counts as not a member.
        runCatching {
            val info = api.getGroupInviteInfo(groupId, inviteId)
            groupName = info.name
            groupAvatar = info.avatar
            isMember = runCatching {
                // The current user is a member only if their id appears in the returned member
                // list.
                api.getGroupMembers(AuthState.userId(), groupId).any { it.userId == AuthState.userId() }
            }.getOrDefault(false)
        }.onFailure { error ->
            errorMessage = normalizeDialogGroupInviteError(
                error.message.orEmpty(),
                fallback = context.getString(R.string.pages_group_invite_not_found),
            )
        }
        // Runs after both success and failure, so the spinner always stops once the effect
        // completes normally.
        loading = false
    }

    // Used by cancel, back press and every path into the chat.
    fun dismissAndMarkConsumed() {
        GroupInviteDeepLink.markConsumed(groupId, inviterId)
        onDismiss()
    }

    // Falls back to the group id when no name is known; e.g. groupId "g 1" with a blank name gives
    // pages/chat/g%201/<group type>/g%201?rawConversationId=GROUPg%201.
    fun openGroupChat() {
        val name = groupName.trim().ifBlank { groupId }
        dismissAndMarkConsumed()
        RouterManager.navigate(
            "pages/chat/${Uri.encode(groupId)}/${ConversationType.GROUP.value}/${Uri.encode(name)}" +
                "?rawConversationId=${Uri.encode("GROUP$groupId")}",
        )
    }

    // Reuses the shared error mapping with a join-specific fallback, then shows a toast with the
    // mapped text.
    fun showError(message: String) {
        val fallback = context.getString(R.string.pages_group_invite_join_failed)
        errorMessage = normalizeDialogGroupInviteError(message, fallback)
        // errorMessage becomes non-blank here; confirm stays enabled after a failed join so the
        // user can retry.
        UniClawToast.show(context, errorMessage, 0)
    }

    // The title slot carries the loading text, then the error text if any, then the group name,
    // then a generic fallback, checked in that order.
    UniClawGroupInviteNoticeDialog(
        groupName = if (loading) {
            stringResource(R.string.pages_group_invite_loading)
        } else {
            errorMessage.ifBlank {
                groupName.ifBlank { stringResource(R.string.pages_group_invite_group_fallback) }
            }
        },
        groupAvatar = groupAvatar,
        hasError = errorMessage.isNotBlank(),
        loading = loading,
        confirmText = if (loading) {
            stringResource(R.string.pages_group_invite_loading)
        } else if (isMember) {
            stringResource(R.string.pages_group_invite_open_chat)
        } else {
            stringResource(R.string.pages_group_invite_join)
        },
        confirmEnabled = !loading && (errorMessage.isBlank() || joinFailed) && !joining,
        onConfirm = {
            GroupInviteDeepLink.markConsumed(groupId, inviterId)
            if (isMember) {
                // An existing member skips the join call and goes straight to the chat.
                openGroupChat()
            } else {
                // Set before launching so confirm turns disabled until the request resolves.
                joining = true
                // The coroutine runs in the composition scope of this dialog.
                scope.launch {
                    runCatching {
                        api.joinGroupByInvite(groupId, inviterId)
                    }.onSuccess {
                        joining = false
                        isMember = true
                        openGroupChat()
                    }.onFailure { error ->
                        if (error is CancellationException) throw error
                        joining = false
                        val message = error.message.orEmpty()
                        // A server reply saying the user is already in the group is treated like a
                        // successful join.
                        if (isDialogAlreadyInGroupError(message)) {
                            isMember = true
                            openGroupChat()
                        } else {
                            // isMember stays false, so the next confirm retries the join rather
                            // than opening the chat.
                            joinFailed = true
                            showError(message)
                        }
                    }
                }
            }
        },
        onDismiss = ::dismissAndMarkConsumed,
    )
}

/**
 * Stateless card: it only decides the icon, the colours and whether confirm reacts.
 */
@Composable
private fun UniClawGroupInviteNoticeDialog(
    groupName: String,
    groupAvatar: String,
    hasError: Boolean,
    loading: Boolean,
    confirmText: String,
    confirmEnabled: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val cardInteractionSource = remember { MutableInteractionSource() }
    val cardShape = UniClawPageStyle.defaultCardShape
    val cardBackground = UniClawDesignSpec.Colors.bgSurface
    // Back press dismisses, outside taps do not; turning off the platform width lets the Box fill
    // the window and draw its own overlay.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(DialogOverlayColor)
                // Swallows taps on the overlay so they do not dismiss or pass through.
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                ) {},
            contentAlignment = Alignment.Center,
        ) {
            // Fixed 280dp card; its own no-op clickable consumes taps that land on the card's
            // empty areas.
            Column(
                modifier = Modifier
                    .width(280.dp)
                    .clip(cardShape)
                    .background(cardBackground, cardShape)
                    .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, cardShape)
                    .clickable(
                        interactionSource = cardInteractionSource,
                        indication = null,
                    ) {}
                    .padding(start = 0.dp, top = 24.dp, end = 0.dp, bottom = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Loading takes precedence over error, and error over the avatar, so at most one
                // of the three icons shows.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(48.dp),
                        color = UniClawDesignSpec.Colors.buttonBgPrimary,
                        strokeWidth = 3.dp,
                    )
                } else if (hasError) {
                    Image(
                        painter = painterResource(R.drawable.uniclaw_dialog_bell_normal),
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                    )
                } else {
                    // Uses the first character of the title, or a localized fallback when the
                    // title is empty.
                    AvatarView(
                        label = groupName.take(1).ifBlank { stringResource(R.string.common_avatar_fallback_group) },
                        isClaw = false,
                        size = 56.dp,
                        avatarUrl = groupAvatar,
                        fallbackLabel = groupName.take(1).ifBlank { stringResource(R.string.common_avatar_fallback_group) },
                        avatarRole = AvatarRole.GROUP,
                    )
                }
                // When hasError is true the title holds the error message, so it is drawn in the
                // danger colour and cut to two lines.
                Text(
                    text = groupName,
                    modifier = Modifier
                        .width(220.dp)
                        .padding(top = 16.dp),
                    color = if (hasError) UniClawDesignSpec.Colors.dangerActionText else UniClawDesignSpec.Colors.textPrimary,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = TextStyle(
                        fontSize = 20.dpText,
                        fontWeight = FontWeight.W500,
                        lineHeight = 28.dpText,
                        platformStyle = PlatformTextStyle(false),
                    ),
                )
                Text(
                    text = stringResource(R.string.pages_group_invite_card_desc),
                    modifier = Modifier
                        .width(220.dp)
                        .padding(top = 8.dp),
                    color = UniClawDesignSpec.Colors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        fontSize = 14.dpText,
                        fontWeight = FontWeight.W400,
                        lineHeight = 22.dpText,
                        platformStyle = PlatformTextStyle(false),
                    ),
                )
                Spacer(modifier = Modifier.height(24.dp))
                // The button always receives clicks; a disabled state only changes the colours and
                // ignores the click.
                UniClawDialogPrimaryButton(
                    text = confirmText,
                    onClick = {
                        if (confirmEnabled) {
                            onConfirm()
                        }
                    },
                    modifier = Modifier.width(248.dp),
                    backgroundColor = when {
                        confirmEnabled -> UniClawDesignSpec.Colors.buttonBgPrimary
                        else -> UniClawDesignSpec.Colors.bgSecondary
                    },
                    textColor = when {
                        confirmEnabled -> UniClawDesignSpec.Colors.buttonTextOnPrimary
                        else -> UniClawDesignSpec.Colors.textPlaceholder
                    },
                )
                // Cancel goes through the same callback as back press, so it also marks the deep
                // link consumed.
                UniClawDialogSecondaryButton(
                    text = stringResource(R.string.common_action_cancel),
                    onClick = onDismiss,
                    modifier = Modifier
                        .width(248.dp)
                        .padding(top = 8.dp),
                )
            }
        }
    }
}

/**
 * Black with alpha 0x73, which is 115 of 255, about 45 percent opacity.
 */
private val DialogOverlayColor = Color(0x73000000)

// Maps known server messages to short user-facing texts; falls back when the message is blank.
private fun normalizeDialogGroupInviteError(message: String, fallback: String): String {
    // Trimmed first, so whitespace-only messages count as blank and the caller's fallback is
    // returned.
    val text = message.trim()
    if (text.isBlank()) return fallback
    return when {
        // Branches are checked in order and the first match wins; e.g. "Group NOT FOUND" matches
        // the case-insensitive English test and yields the first fixed text.
        text.contains("不存在") || text.contains("解散") || text.contains("not found", ignoreCase = true) -> {
            "该群不存在"
        }
        // Both substrings must be present; a message with only one of them falls through and is
        // returned trimmed as it is.
        text.contains("人数") && text.contains("上限") -> "该群人数已达上限"
        else -> text
    }
}

/**
 * Any one of the three substrings is enough, and the English test ignores case, so a message such
 * as "Already a member" returns true.
 */
private fun isDialogAlreadyInGroupError(message: String): Boolean {
    val text = message.trim()
    return text.contains("已经在群中") || text.contains("已在该群") || text.contains("already", ignoreCase = true)
}
