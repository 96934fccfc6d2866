/*
 * Shows a group's announcement and, depending on the signed-in user's role, either an edit entry
 * or a view-only hint. On entry the screen binds the ChatViewModel to the group. It then reads two
 * of the view model's values: groupMembers, to find the current user's role, and groupInfo's
 * description, which is shown as the announcement text. An owner or admin, matched without regard
 * to case, gets an edit action that routes to the edit page with the same three ids. Every other
 * member sees the text read-only.
 */
package com.peldavo.claw.pages.groupmanage.view

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.GroupStylePageTopBar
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
 * 群公告查看页：展示当前公告；群主与管理员可从右上角进入编辑页，其他成员只读。
 */
@Composable
fun GroupAnnouncementDetailScreen(
    conversationId: String,
    conversationTitle: String,
    rawConversationId: String = "",
    viewModel: ChatViewModel = viewModel()
) {
    // Keyed on all three ids, so the view model is bound again whenever any route argument
    // changes; the role and announcement below are read from what this binding holds.
    LaunchedEffect(conversationId, conversationTitle, rawConversationId) {
        viewModel.bindConversation(
            conversationId = conversationId,
            conversationType = ConversationType.GROUP,
            title = conversationTitle,
            rawConversationId = rawConversationId
        )
    }
    // Taken once for the lifetime of this composition; remember has no key, so a different
    // signed-in user is not seen until the screen is created again.
    val currentUserId = remember { AuthState.userId() }
    // The member whose id matches the signed-in user under DisplayNameResolver.sameLogicalUserId
    // supplies the role. When the list is empty or has no match, the role is the empty string, so
    // canEdit stays false.
    val currentRole = viewModel.groupMembers.firstOrNull {
        DisplayNameResolver.sameLogicalUserId(it.userId, currentUserId)
    }?.role.orEmpty()
    // Same rule as the edit page: only owner and admin may edit.
    val canEdit = currentRole.equals("owner", true) || currentRole.equals("admin", true)
    // A null group info and a null description both become an empty string. Trimming means an
    // announcement made only of whitespace counts as blank and shows the empty placeholder.
    val announcement = viewModel.groupInfo?.description.orEmpty().trim()

    PageWrapper(viewModel = viewModel) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
        ) {
            GroupStylePageTopBar(
                title = stringResource(R.string.pages_chat_group_announcement),
                dividerColor = UniClawPageStyle.topBarDivider,
                trailingContent = if (canEdit) {
                    {
                        // Composed only for an owner or admin; every other member gets a null
                        // trailing slot and the read-only hint at the bottom instead.
                        Text(
                            text = stringResource(R.string.common_action_edit),
                            modifier = Modifier
                                .uniclawClickable(shape = RoundedCornerShape(10.dp)) {
                                    // Each path segment and the query value are URL-encoded, so a
                                    // title such as "A/B" becomes "A%2FB" and cannot split the
                                    // route. An empty rawConversationId still adds the query key,
                                    // with an empty value.
                                    RouterManager.navigate(
                                        "pages/group/announcement/edit/${Uri.encode(conversationId)}/" +
                                            "${Uri.encode(conversationTitle)}?rawConversationId=${Uri.encode(rawConversationId)}"
                                    )
                                }
                                .padding(horizontal = 8.dp),
                            color = Color(0xFF15C26B),
                            style = TextStyle(
                                fontSize = 16.dpText,
                                lineHeight = 22.dpText,
                                fontWeight = FontWeight.W500,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                    }
                } else {
                    null
                }
            )
            Box(
                modifier = Modifier
                    .padding(start = pageHorizontalPadding, top = 16.dp, end = pageHorizontalPadding)
                    .fillMaxWidth()
                    .background(UniClawPageStyle.cardBackground, RoundedCornerShape(20.dp))
                    .border(0.5.dp, UniClawPageStyle.cardStroke, RoundedCornerShape(20.dp))
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                // A blank announcement shows the placeholder string in the secondary color.
                // verticalScroll lets a long announcement scroll inside the card once it is taller
                // than the space left on screen.
                Text(
                    text = announcement.ifBlank { stringResource(R.string.pages_chat_group_announcement_empty) },
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    color = if (announcement.isBlank()) UniClawDesignSpec.Colors.textSecondary else Color(0xFF191919),
                    style = TextStyle(
                        fontSize = 15.dpText,
                        lineHeight = 24.dpText,
                        fontWeight = FontWeight.W400,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
            }
            // Shown exactly when the edit action is hidden, so each viewer sees either the edit
            // entry or this hint, never both.
            if (!canEdit) {
                Text(
                    text = stringResource(R.string.pages_chat_group_announcement_view_only_hint),
                    modifier = Modifier.padding(start = pageHorizontalPadding, top = 12.dp, end = pageHorizontalPadding),
                    color = UniClawDesignSpec.Colors.textSecondary,
                    style = TextStyle(
                        fontSize = 12.dpText,
                        fontWeight = FontWeight.W400,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
            }
        }
    }
}
