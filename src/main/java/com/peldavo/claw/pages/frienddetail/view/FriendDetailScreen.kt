/*
 * Renders the detail page for one user, optionally within a group, starting from caller-supplied
 * prefill values and switching to the view model's record once it matches the requested target. A
 * LaunchedEffect loads on first composition and whenever a load input changes. A lifecycle
 * observer reloads on each later ON_RESUME, skipping the first one because the effect has just
 * loaded. The relation the view model resolved, whether the server confirmed it, and the prefill
 * friend flag decide which of the nickname row, add-friend button, sent label, send-message button
 * and delete entry appear. Deleting goes through one shared boolean state that blurs the page and
 * opens a confirm dialog.
 */
package com.peldavo.claw.pages.frienddetail.view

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.UniClawDangerEntryButton
import com.peldavo.claw.common.ui.UniClawDangerNoticeDialog
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.pages.frienddetail.viewmodel.FriendDetailRelation
import com.peldavo.claw.pages.frienddetail.viewmodel.FriendDetailViewModel
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.friends.model.FriendRemarkSync

import java.util.Locale

/**
 * 通用用户详情页。
 */
@Composable
fun FriendDetailScreen(
    friendId: String,
    groupId: String = "",
    prefillName: String = "",
    prefillAvatar: String = "",
    prefillUserCode: String = "",
    prefillUserType: String = "",
    prefillRemark: String = "",
    prefillIsFriend: Boolean = false,
    exitFriendChatOnDelete: Boolean = false,
    viewModel: FriendDetailViewModel = viewModel(),
) {
    // The MutableState object itself is kept, not only the delegated value, so the action objects
    // built below can read and write it from click callbacks.
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    var showDeleteConfirm by showDeleteConfirmState

    // The keys cover every load input except exitFriendChatOnDelete, so changing only that flag
    // does not trigger a reload.
    LaunchedEffect(
        friendId,
        groupId,
        prefillName,
        prefillAvatar,
        prefillUserCode,
        prefillUserType,
        prefillRemark,
        prefillIsFriend,
    ) {
        viewModel.load(
            friendId = friendId,
            groupId = groupId,
            prefillName = prefillName,
            prefillAvatar = prefillAvatar,
            prefillUserCode = prefillUserCode,
            prefillUserType = prefillUserType,
            prefillRemark = prefillRemark,
            prefillIsFriend = prefillIsFriend,
        )
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the same inputs as the load effect, so a new target resets the flag to true; the
    // first ON_RESUME after a change is then skipped because the LaunchedEffect has already loaded
    // it.
    val skipFirstResumeReloadState = remember(
        friendId,
        groupId,
        prefillName,
        prefillAvatar,
        prefillUserCode,
        prefillUserType,
        prefillRemark,
        prefillIsFriend,
    ) { mutableStateOf(true) }
    // Re-registers the observer whenever the owner or any load input changes, so the captured
    // arguments always match the current target.
    DisposableEffect(
        lifecycleOwner,
        friendId,
        groupId,
        prefillName,
        prefillAvatar,
        prefillUserCode,
        prefillUserType,
        prefillRemark,
        prefillIsFriend,
    ) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // 第一次 ON_RESUME 不重新加载
                if (skipFirstResumeReloadState.value) {
                    // Once cleared, every later ON_RESUME, such as returning to this page from
                    // another one, reloads with the current arguments.
                    skipFirstResumeReloadState.value = false
                    return@LifecycleEventObserver
                }
                viewModel.load(
                    friendId = friendId,
                    groupId = groupId,
                    prefillName = prefillName,
                    prefillAvatar = prefillAvatar,
                    prefillUserCode = prefillUserCode,
                    prefillUserType = prefillUserType,
                    prefillRemark = prefillRemark,
                    prefillIsFriend = prefillIsFriend,
                )
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // This is the effect's disposal result; DisposableEffect disposes it when a key changes or
        // the screen leaves composition, and it receives both the owner and the observer.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Both IDs are normalized and compared case-insensitively, so state the view model still holds
    // for a previous user is not treated as this one.
    val targetUserId = DisplayNameResolver.normalizeUserId(friendId.trim())
    val targetGroupId = groupId.trim()
    val activeFriend = viewModel.friend
    val resolvedUserId = DisplayNameResolver.normalizeUserId(viewModel.resolvedTargetUserId)
    // Both user and group must match; with a blank groupId the resolved group must also trim to
    // blank.
    val sameTarget = resolvedUserId.equals(targetUserId, ignoreCase = true) &&
        viewModel.resolvedGroupId.trim().equals(targetGroupId, ignoreCase = true)
    // The view model's friend is used only when its normalized user ID matches the target; while
    // loading, or while it holds another user, a placeholder built from the prefill is shown so
    // the header never shows the wrong person.
    val targetFriend = if (
        activeFriend != null &&
        DisplayNameResolver.normalizeUserId(activeFriend.userId).equals(targetUserId, ignoreCase = true)
    ) {
        activeFriend
    } else {
        buildFriendPrefill(
            userId = friendId,
            prefillName = prefillName,
            prefillAvatar = prefillAvatar,
            prefillUserCode = prefillUserCode,
            prefillUserType = prefillUserType,
            prefillRemark = prefillRemark,
            prefillIsFriend = prefillIsFriend,
        )
    }
    val uiFriend = targetFriend
    // A main-lobster user never gets the delete entry, whatever the relation says.
    val isMainLobsterUser = isMainLobster(uiFriend)
    val relation = viewModel.relation
    // The relation counts only if it was resolved for this exact user and group; otherwise every
    // server-confirmed action stays hidden.
    val relationResolved = sameTarget && viewModel.relationResolved
    // Uses the prefill user type rather than the loaded record's, so the result is known before
    // loading finishes.
    val likelyLobsterUser = isLikelyLobsterUser(
        userId = uiFriend.userId,
        userType = prefillUserType,
    )
    // Lets a caller that already knows the user is a friend show Send message before the relation
    // resolves, but only for a direct, non-lobster target. Example: prefillIsFriend true, groupId
    // "", userId "u1" → true while unresolved; once relationResolved is true this becomes false
    // and the relation decides.
    val fallbackPrefillOnly = prefillIsFriend &&
        targetGroupId.isBlank() &&
        !likelyLobsterUser &&
        !relationResolved
    val isLobsterRelation = relation == FriendDetailRelation.OWN_LOBSTER || relation == FriendDetailRelation.OTHER_LOBSTER
    // 关系经服务端确认前，改名、加好友、已发送和删除入口都不显示。
    val backendConfirmed = viewModel.relationConfirmedByServer
    // The nickname row appears only for an own lobster whose relation the server confirmed for
    // this target.
    val showNameEditAction = relationResolved && backendConfirmed && relation == FriendDetailRelation.OWN_LOBSTER
    // Before resolution, sending depends only on the prefill fallback; afterwards it needs a
    // FRIEND or OWN_LOBSTER relation, with no server-confirmation check.
    val canSendMessage = if (!relationResolved) {
        fallbackPrefillOnly
    } else {
        relation == FriendDetailRelation.FRIEND || relation == FriendDetailRelation.OWN_LOBSTER
    }
    // Add and sent states each need a different relation value, so at most one of them shows; both
    // require a server-confirmed relation for this target.
    val canAddFriend = relationResolved && backendConfirmed && !fallbackPrefillOnly && !isLobsterRelation && relation == FriendDetailRelation.CAN_ADD
    val alreadySent = relationResolved && backendConfirmed && !fallbackPrefillOnly && !isLobsterRelation && relation == FriendDetailRelation.REQUEST_SENT
    // Delete is offered when the friend record says isFriend or the relation is OWN_LOBSTER, never
    // for a main lobster, and only after server confirmation.
    val showDeleteAction = relationResolved &&
        backendConfirmed &&
        (uiFriend.isFriend || relation == FriendDetailRelation.OWN_LOBSTER) &&
        !isMainLobsterUser
    val deleteActionText = stringResource(R.string.pages_friend_detail_delete_friend)
    val deleteDialogTitle = stringResource(R.string.pages_friend_delete_confirm_title)
    val deleteDialogText = stringResource(R.string.pages_friend_delete_confirm_message)
    val deleteDialogConfirm = stringResource(R.string.pages_friend_delete_confirm_action)
    val cancelText = stringResource(R.string.common_action_cancel)
    // The first visible action gets the larger group spacing and each later one the smaller item
    // gap, chosen by checking which earlier actions are shown.
    val firstActionTopPadding = UniClawDesignSpec.Spacing.formGroup
    val actionGap = UniClawDesignSpec.Spacing.formItem

    PageWrapper(viewModel = viewModel) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
                .then(
                    if (showDeleteConfirm) {
                        // Blurs the page behind the delete dialog while the confirm flag is set.
                        Modifier.blur(16.dp)
                    } else {
                        Modifier
                    },
                ),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                GroupStylePageTopBar(
                    title = stringResource(R.string.pages_friend_detail_title),
                    onBackClick = BackClickAction,
                    dividerColor = UniClawPageStyle.topBarDivider,
                )
                // Falls back from remark to nickname to the generic fallback string; a
                // whitespace-only remark counts as blank, so the nickname is shown.
                val friendDisplayName = uiFriend.remark.ifBlank { uiFriend.nickname }.ifBlank {
                    stringResource(R.string.pages_friends_avatar_fallback)
                }
                    // The code shown in the ID line comes from userCode, with userId passed as
                    // well for DisplayNameResolver to fall back on.
                    val displayUserCode = DisplayNameResolver.resolveDisplayCode(
                        userCode = uiFriend.userCode,
                        userId = uiFriend.userId,
                    )
                // The nickname row shows the trimmed nickname itself, not the remark-first display
                // name used in the header.
                val nicknameText = uiFriend.nickname.trim()

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = pageHorizontalPadding,
                            top = 16.dp,
                            end = pageHorizontalPadding,
                            bottom = 20.dp,
                        ),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(72.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(UniClawPageStyle.cardBackground)
                            .border(
                                width = 0.5.dp,
                                color = UniClawPageStyle.cardStroke,
                                shape = RoundedCornerShape(16.dp),
                            )
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        FriendAvatar(
                            label = friendDisplayName,
                            avatarUrl = uiFriend.avatar,
                            size = 48.dp,
                        )
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 12.dp),
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text(
                                text = friendDisplayName,
                                style = UniClawDesignSpec.Type.listTitle,
                                color = UniClawDesignSpec.Colors.textListTitle,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                text = stringResource(R.string.pages_friends_id_format, displayUserCode),
                                modifier = Modifier.padding(top = 2.dp),
                                style = UniClawDesignSpec.Type.meta,
                                color = UniClawDesignSpec.Colors.textSecondary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }

                    if (showNameEditAction) {
                        // Remembered per uiFriend, so the click action is rebuilt when the record
                        // changes and reused across other recompositions.
                        val nameEditAction = remember(uiFriend) { RemarkNavigationAction(uiFriend) }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp)
                                .height(48.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(UniClawPageStyle.cardBackground)
                                .border(
                                    width = 0.5.dp,
                                    color = UniClawPageStyle.cardStroke,
                                    shape = RoundedCornerShape(16.dp),
                                )
                                .uniclawClickable(
                                    shape = RoundedCornerShape(16.dp),
                                    onClick = nameEditAction,
                                )
                                .padding(horizontal = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = stringResource(R.string.pages_profile_nickname),
                                style = UniClawDesignSpec.Type.input,
                                color = UniClawDesignSpec.Colors.textListTitle,
                                maxLines = 1,
                            )
                            Spacer(modifier = Modifier.weight(1f))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = nicknameText,
                                    style = UniClawDesignSpec.Type.input,
                                    color = UniClawDesignSpec.Colors.textListTitle,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Icon(
                                    imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .padding(start = 4.dp)
                                        .size(UniClawDesignSpec.Size.icon),
                                    tint = UniClawDesignSpec.Colors.iconPrimary,
                                )
                            }
                        }
                    }

                    if (canAddFriend) {
                        // The action receives the view model; the button is shown only while the
                        // relation is CAN_ADD and confirmed.
                        UniClawActionButton(
                            text = stringResource(R.string.pages_chat_add_friend),
                            onClick = SendFriendRequestAction(viewModel),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = firstActionTopPadding),
                        )
                    }

                    if (alreadySent) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = if (canAddFriend) actionGap else firstActionTopPadding)
                                .height(48.dp)
                                .clip(RoundedCornerShape(99.dp))
                                .background(UniClawDesignSpec.Colors.bgSecondary),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = stringResource(R.string.pages_friendadd_action_sent),
                                style = UniClawDesignSpec.Type.listTitle,
                                color = UniClawDesignSpec.Colors.textSecondary,
                            )
                        }
                    }

                    if (canSendMessage) {
                        val sendMessageText = stringResource(R.string.pages_friend_detail_send_message_action)
                        // Keyed on both name and record, so navigation always uses what the header
                        // currently shows.
                        val onSendClick = remember(friendDisplayName, uiFriend) {
                            ChatNavigationAction(friendDisplayName, uiFriend)
                        }
                        UniClawActionButton(
                            text = sendMessageText,
                            onClick = onSendClick,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = if (canAddFriend || alreadySent) actionGap else firstActionTopPadding),
                        )
                    }

                    if (showDeleteAction) {
                        // No keys are needed because the wrapped state object is itself remembered
                        // for this composition.
                        val deleteFriend = remember { ShowDeleteConfirmAction(showDeleteConfirmState) }
                        UniClawDangerEntryButton(
                            text = deleteActionText,
                            onClick = deleteFriend,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = if (canAddFriend || alreadySent || canSendMessage) actionGap else firstActionTopPadding),
                        )
                    }
                }
            }
        }

        // Also requiring showDeleteAction hides the dialog if a reload removes the delete option
        // while it is open; the flag itself stays true, so the dialog returns if delete becomes
        // available again.
        if (showDeleteConfirm && showDeleteAction) {
            UniClawDangerNoticeDialog(
                title = deleteDialogTitle,
                message = deleteDialogText,
                confirmText = deleteDialogConfirm,
                onConfirm = DeleteFriendAction(viewModel, showDeleteConfirmState, exitFriendChatOnDelete),
                dismissText = cancelText,
                onDismissClick = CancelDeleteConfirmAction(showDeleteConfirmState),
                onDismissRequest = DismissDeleteConfirmAction(showDeleteConfirmState),
            )
        }
    }
}

/**
 * Wraps AvatarView at the given size, passing the generic fallback string as fallbackLabel in case
 * the label or image is unavailable.
 */
@Composable
private fun FriendAvatar(
    label: String,
    avatarUrl: String,
    size: Dp = 52.dp,
) {
    AvatarView(
        label = label,
        false,
        size = size,
        avatarUrl = avatarUrl,
        fallbackLabel = stringResource(R.string.pages_friends_avatar_fallback),
    )
}

/**
 * Builds a placeholder Friend from the prefill arguments while the view model has no matching
 * record. Each blank field gets a derived value: the code from the user ID, the name from the code
 * or ID, and the remark from recent remark syncs. Both id and userId are set to the trimmed user
 * ID.
 */
private fun buildFriendPrefill(
    userId: String,
    prefillName: String,
    prefillAvatar: String,
    prefillUserCode: String,
    prefillUserType: String,
    prefillRemark: String,
    prefillIsFriend: Boolean,
): Friend {
    val normalizedUserId = userId.trim()
    // A blank prefill code is derived from the user ID alone.
    val resolvedUserCode = prefillUserCode.trim().ifBlank {
        DisplayNameResolver.resolveDisplayCode(
            userCode = "",
            userId = normalizedUserId,
        )
    }
    // A blank prefill name goes to DisplayNameResolver with an empty nickname; its fallback is the
    // resolved code, or the raw ID if that is blank too.
    val resolvedName = prefillName.trim().ifBlank {
        DisplayNameResolver.resolveDisplayName(
            nickname = "",
            userCode = resolvedUserCode,
            userId = normalizedUserId,
            fallback = resolvedUserCode.ifBlank { normalizedUserId },
        )
    }
    // A blank prefill remark is filled from FriendRemarkSync.recent() when an entry there matches
    // this user.
    val resolvedRemark = prefillRemark.trim().ifBlank {
        resolveRecentRemarkPrefill(normalizedUserId)
    }
    return Friend(
        userId = normalizedUserId,
        id = normalizedUserId,
        userCode = resolvedUserCode,
        nickname = resolvedName,
        avatar = prefillAvatar.trim(),
        userType = prefillUserType.trim(),
        remark = resolvedRemark,
        isFriend = prefillIsFriend,
    )
}

/**
 * Scans FriendRemarkSync.recent() from the last entry to the first and returns the trimmed
 * displayName of the first entry whose userId or aliases share an identity candidate with the
 * target; returns "" when none match or displayName is null.
 */
private fun resolveRecentRemarkPrefill(userId: String): String {
    val target = buildRemarkIdentityCandidates(userId)
    // A blank user ID yields no candidates, so nothing can match.
    if (target.isEmpty()) {
        return ""
    }
    return FriendRemarkSync.recent()
        .asReversed()
        .firstOrNull { update ->
            val candidates = buildRemarkIdentityCandidates(update.userId, *update.aliases.toTypedArray())
            // Any overlap counts. Example: target "lobster_42" expands to "lobster_42", "42",
            // "bot_42", "claw_42", "C2C42", "C2C_42"; an update keyed "C2C_42" normalizes to "42"
            // and expands to the same set, so it matches.
            target.any { one -> candidates.any { other -> other.equals(one, ignoreCase = true) } }
        }
        ?.displayName
        ?.trim()
        .orEmpty()
}

/**
 * A LinkedHashSet, so variants produced by several inputs are kept once, in the order they were
 * first added.
 */
private fun buildRemarkIdentityCandidates(vararg values: String): Set<String> {
    val result = linkedSetOf<String>()
    values.forEach { raw ->
        addRemarkIdentityCandidate(result, raw)
    }
    return result
}

/**
 * Adds the trimmed value, DisplayNameResolver's normalized form, and, when the lobster-normalized
 * core is non-blank, that core plus six prefixed forms. Example: "bot_7" adds "bot_7", then "7",
 * "lobster_7", "claw_7", "C2C7", "C2C_7"; the repeated "bot_7" is dropped by the set.
 */
private fun addRemarkIdentityCandidate(target: MutableCollection<String>, raw: String) {
    val value = raw.trim()
    // Blank input adds nothing, so empty aliases never match everything.
    if (value.isBlank()) {
        return
    }
    target.add(value)
    // The normalized ID is added only when non-blank.
    DisplayNameResolver.normalizeUserId(value).takeIf { it.isNotBlank() }?.let(target::add)
    normalizeLobsterId(value).takeIf { it.isNotBlank() }?.let { normalized ->
        target.add(normalized)
        target.add("lobster_$normalized")
        target.add("bot_$normalized")
        target.add("claw_$normalized")
        target.add("C2C$normalized")
        target.add("C2C_$normalized")
    }
}

/**
 * Case-insensitive substring match for "main" in either userType or lobsterType; "MainLobster" in
 * either field marks the user as main.
 */
private fun isMainLobster(friend: Friend): Boolean {
    return friend.userType.trim().contains("main", ignoreCase = true) ||
        friend.lobsterType.trim().contains("main", ignoreCase = true)
}

/**
 * Strips one known prefix, case-insensitively, and trims the result. C2C prefixes recurse, so
 * "C2C_lobster_9" → "lobster_9" → "9". Other prefixes are stripped once only: "bot_claw_1" →
 * "claw_1".
 */
private fun normalizeLobsterId(rawId: String): String {
    val value = rawId.trim()
    if (value.isBlank()) {
        return ""
    }
    return when {
        value.startsWith("C2C", ignoreCase = true) -> {
            // trimStart drops any underscores after "C2C", so "C2C42" and "C2C__42" both reduce to
            // "42".
            normalizeLobsterId(value.substring(3).trimStart('_'))
        }
        value.startsWith("c2c_", ignoreCase = true) -> normalizeLobsterId(value.substring(4))
        value.startsWith("lobster_", ignoreCase = true) -> value.substring(8)
        value.startsWith("claw_", ignoreCase = true) -> value.substring(5)
        value.startsWith("bot_", ignoreCase = true) -> value.substring(4)
        value.startsWith("user_", ignoreCase = true) -> value.substring(5)
        else -> value
    }.trim()
}

/**
 * Decides from the prefill alone, before any relation is known. The type is checked by substring,
 * so "bot" anywhere counts, while the ID is checked by prefix only. Both are lowercased with
 * Locale.ROOT so the result does not depend on the device language. Example: ID "C2C_lobster_5"
 * with a blank type is not treated as a lobster.
 */
private fun isLikelyLobsterUser(
    userId: String,
    userType: String,
): Boolean {
    val normalizedType = userType.trim().lowercase(Locale.ROOT)
    if (normalizedType.contains("lobster") || normalizedType.contains("claw") || normalizedType.contains("bot")) {
        return true
    }
    val normalizedUserId = userId.trim().lowercase(Locale.ROOT)
    return normalizedUserId.startsWith("lobster_") ||
        normalizedUserId.startsWith("claw_") ||
        normalizedUserId.startsWith("bot_")
}
