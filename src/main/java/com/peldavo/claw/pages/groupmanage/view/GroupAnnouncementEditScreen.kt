/*
 * Lets a group owner or admin edit the group announcement, and shows it read-only to everyone
 * else. The screen binds ChatViewModel to the group and works out edit rights from the current
 * user's role among the group members. It keeps a local draft that follows the stored description
 * until the user types. A confirmed publish calls updateGroupAnnouncement and stamps a submit
 * token, and the screen navigates back once groupActionCompletedAt reaches that token.
 */
package com.peldavo.claw.pages.groupmanage.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawNoticeDialog
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.conversationlist.model.ConversationType

/**
 * onValueChange truncates to this cap, so pasting 620 characters keeps the first 500; the counter
 * also shows it as the limit.
 */
private const val GroupAnnouncementMaxLength = 500

@Composable
fun GroupAnnouncementEditScreen(
    conversationId: String,
    conversationTitle: String,
    rawConversationId: String = "",
    viewModel: ChatViewModel = viewModel()
) {
    // Rebinds whenever any of the three keys change, always as a GROUP conversation, so members
    // and group info belong to this group.
    LaunchedEffect(conversationId, conversationTitle, rawConversationId) {
        viewModel.bindConversation(
            conversationId = conversationId,
            conversationType = ConversationType.GROUP,
            title = conversationTitle,
            rawConversationId = rawConversationId
        )
    }

    // Read once with no keys, so a login change while the screen is open is not picked up here.
    val currentUserId = remember { AuthState.userId() }
    // Recomputed when the groupMembers reference changes; if the current user is not found, the
    // role is an empty string.
    val currentRole by remember(viewModel.groupMembers) {
        derivedStateOf {
            viewModel.groupMembers.firstOrNull {
                DisplayNameResolver.sameLogicalUserId(it.userId, currentUserId)
            }?.role.orEmpty()
        }
    }
    // The match ignores case, so "Owner" or "ADMIN" qualify; any other role, including empty,
    // makes the field read-only and hides the save action.
    val canEdit by remember(currentRole) {
        derivedStateOf { currentRole.equals("owner", true) || currentRole.equals("admin", true) }
    }
    // Re-read on each recomposition; empty when groupInfo or its description is null.
    val originalAnnouncement = viewModel.groupInfo?.description.orEmpty()
    // draft and dirty reset when the conversation changes; dirty marks that the user has typed, so
    // reloaded data must not overwrite the draft.
    var draft by remember(conversationId) { mutableStateOf("") }
    var dirty by remember(conversationId) { mutableStateOf(false) }
    // A value of 0 means no submit is pending; confirming stores the wall-clock millis.
    var pendingSubmitToken by remember { mutableLongStateOf(0L) }
    var showPublishConfirm by remember { mutableStateOf(false) }

    // Seeds the draft only while it is untouched. Because confirming clears dirty, a description
    // refreshed after publishing replaces the draft again.
    LaunchedEffect(originalAnnouncement) {
        if (!dirty) {
            draft = originalAnnouncement
        }
    }

    // Leave the page once a group action has completed after the pending submit.
    LaunchedEffect(viewModel.groupActionCompletedAt, pendingSubmitToken) {
        // For example, with a token of 1000, a completion stamped 1005 navigates back, but one
        // stamped 900 by an earlier action does not; the comparison assumes both values are on the
        // System.currentTimeMillis() scale.
        if (pendingSubmitToken > 0L && viewModel.groupActionCompletedAt >= pendingSubmitToken) {
            // Hides any dialog before leaving so it is not left up during navigation.
            showPublishConfirm = false
            RouterManager.back()
        }
    }

    // Compares trimmed text, so "Hello " against "Hello" stays disabled, while clearing a
    // non-empty announcement to nothing enables save.
    val saveEnabled by remember(draft, originalAnnouncement, canEdit) {
        derivedStateOf {
            canEdit && draft.trim() != originalAnnouncement.trim()
        }
    }
    PageWrapper(viewModel = viewModel) {
        // imePadding keeps the card and counter above the soft keyboard.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
                .imePadding()
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top
            ) {
                GroupAnnouncementEditTopBar(
                    canEdit = canEdit,
                    saveEnabled = saveEnabled,
                    onBack = { RouterManager.back() },
                    onSubmit = {
                        showPublishConfirm = true
                    }
                )

                // The card has a fixed height of 260dp regardless of how long the announcement is.
                Box(
                    modifier = Modifier
                        .padding(start = pageHorizontalPadding, top = 16.dp, end = pageHorizontalPadding)
                        .fillMaxWidth()
                        .height(260.dp)
                        .background(UniClawPageStyle.cardBackground, RoundedCornerShape(20.dp))
                        .border(0.5.dp, UniClawPageStyle.cardStroke, RoundedCornerShape(20.dp))
                        .padding(horizontal = 16.dp, vertical = 14.dp)
                ) {
                    // Editing is blocked twice: once by enabled, and once by the canEdit check
                    // inside onValueChange.
                    BasicTextField(
                        value = draft,
                        onValueChange = {
                            if (canEdit) {
                                // Over-long input is silently cut rather than rejected, and any
                                // accepted edit marks the draft dirty.
                                draft = it.take(GroupAnnouncementMaxLength)
                                dirty = true
                            }
                        },
                        enabled = canEdit,
                        textStyle = TextStyle(
                            color = Color(0xFF191919),
                            fontSize = 15.dpText,
                            lineHeight = 24.dpText,
                            fontWeight = FontWeight.W400,
                            platformStyle = androidx.compose.ui.text.PlatformTextStyle(includeFontPadding = false)
                        ),
                        modifier = Modifier.fillMaxSize(),
                        decorationBox = { inner ->
                            if (draft.isBlank()) {
                                // The placeholder appears whenever the draft is blank, which
                                // includes a draft of only spaces.
                                Text(
                                    text = stringResource(R.string.pages_chat_group_announcement_placeholder),
                                    color = Color(0xFFB0B0B0),
                                    style = TextStyle(
                                        fontSize = 15.dpText,
                                        lineHeight = 24.dpText,
                                        fontWeight = FontWeight.W400,
                                        platformStyle = androidx.compose.ui.text.PlatformTextStyle(includeFontPadding = false)
                                    )
                                )
                            }
                            inner()
                        }
                    )
                }

                // The count is draft.length in UTF-16 units, shown against the 500 cap.
                Text(
                    text = stringResource(R.string.pages_chat_group_announcement_counter, draft.length, GroupAnnouncementMaxLength),
                    color = Color(0xFF9B9B9B),
                    style = TextStyle(
                        fontSize = 12.dpText,
                        fontWeight = FontWeight.W400,
                        platformStyle = androidx.compose.ui.text.PlatformTextStyle(includeFontPadding = false)
                    ),
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(top = 8.dp, end = 24.dp)
                )
            }

            // The dialog is the only path to updateGroupAnnouncement; the top-bar action merely
            // opens it.
            if (showPublishConfirm) {
                // onConfirm sets the token before calling the update, so a completion stamped
                // during that call is still at or after the token. It clears dirty so reloaded
                // text can reseed the draft, and it sends the draft untrimmed even though
                // saveEnabled compared trimmed values.
                UniClawNoticeDialog(
                    title = stringResource(R.string.pages_chat_group_announcement_publish_title),
                    message = stringResource(R.string.pages_chat_group_announcement_publish_confirm),
                    confirmText = stringResource(R.string.pages_chat_group_announcement_publish),
                    dismissText = stringResource(R.string.common_action_cancel),
                    onConfirm = {
                        showPublishConfirm = false
                        pendingSubmitToken = System.currentTimeMillis()
                        dirty = false
                        viewModel.updateGroupAnnouncement(draft)
                    },
                    onDismissRequest = { showPublishConfirm = false },
                    onDismissClick = { showPublishConfirm = false }
                )
            }
        }
    }
}

/**
 * Top bar with a back action and, only when canEdit is true, a trailing completion label. The
 * label is clickable only when saveEnabled is true, and its click runs onSubmit, which here opens
 * the publish confirmation. Its colour is green when enabled and the secondary text colour
 * otherwise.
 */
@Composable
private fun GroupAnnouncementEditTopBar(
    canEdit: Boolean,
    saveEnabled: Boolean,
    onBack: () -> Unit,
    onSubmit: () -> Unit
) {
    GroupStylePageTopBar(
        title = stringResource(R.string.pages_chat_group_announcement),
        onBackClick = onBack,
        dividerColor = UniClawPageStyle.topBarDivider,
        trailingContent = {
            if (canEdit) {
                // With saveEnabled false, uniclawClickable receives enabled = false, so taps on
                // the greyed label do not call onSubmit.
                Box(
                    modifier = Modifier
                        .uniclawClickable(
                            enabled = saveEnabled,
                            shape = RoundedCornerShape(10.dp),
                            onClick = onSubmit
                        )
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.pages_chat_group_announcement_complete),
                        color = if (saveEnabled) Color(0xFF15C26B) else UniClawDesignSpec.Colors.textSecondary,
                        style = TextStyle(
                            fontSize = 16.dpText,
                            lineHeight = 22.dpText,
                            fontWeight = FontWeight.W500,
                            platformStyle = androidx.compose.ui.text.PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            }
        }
    )
}
