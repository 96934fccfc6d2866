/*
 * Renders the profile page for one member of a group. Whenever the group id, member id or any
 * prefill argument changes, it starts a load in the view model, then reads the view model's
 * member, relation and flags to build the page. While the member is still null, the name and id
 * code fall back to the prefill arguments and finally to the raw user id. A card shows the avatar,
 * name and code. The relation then picks a hint, an add-friend or disabled request-sent button, an
 * admin toggle and a message button that routes to a lobster-type chat. The action buttons wait
 * until the view model reports the relation resolved.
 */
package com.peldavo.claw.pages.groupmemberprofile.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.PageTopBar
import com.peldavo.claw.common.ui.UniClawPrimaryButton
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.groupmemberprofile.viewmodel.GroupMemberProfileViewModel
import com.peldavo.claw.pages.groupmemberprofile.viewmodel.GroupMemberRelation

import java.net.URLEncoder

@Composable
fun GroupMemberProfileScreen(
    groupId: String,
    memberUserId: String,
    prefillName: String = "",
    prefillAvatar: String = "",
    prefillUserCode: String = "",
    viewModel: GroupMemberProfileViewModel = viewModel()
) {
    // The effect is keyed on all five arguments, so load is not called again on recompositions
    // where they stay equal. A change in any one cancels the running effect and calls load again
    // with the new values.
    LaunchedEffect(groupId, memberUserId, prefillName, prefillAvatar, prefillUserCode) {
        viewModel.load(groupId, memberUserId, prefillName, prefillAvatar, prefillUserCode)
    }

    val member = viewModel.member
    val relation = viewModel.relation
    // If the view model has a member, the resolver gets its nickname, userCode and userId plus the
    // route's memberUserId. Otherwise it gets prefillName, an empty code and memberUserId in both
    // id slots.
    val displayName = member?.let {
        DisplayNameResolver.resolveDisplayName(it.nickname, it.userCode, it.userId, memberUserId)
    } ?: DisplayNameResolver.resolveDisplayName(prefillName, "", memberUserId, memberUserId)
    // The code is taken in three steps, each trimmed: the member's userCode, then prefillUserCode,
    // then a code the resolver derives from memberUserId. For example, a null member with
    // prefillUserCode "  " trims to blank, so the resolver value is used. A member userCode of "
    // A1 " shows as "A1".
    val displayCode = member?.userCode?.trim().orEmpty().ifBlank {
        prefillUserCode.trim().ifBlank {
            DisplayNameResolver.resolveDisplayCode("", memberUserId, memberUserId)
        }
    }
    // The avatar comes only from the loaded member and is empty until then. prefillAvatar reaches
    // the page only through load.
    val displayAvatar = member?.avatar.orEmpty()
    // Either lobster relation makes the avatar render in its claw variant.
    val isLobster = relation == GroupMemberRelation.OWN_LOBSTER
        || relation == GroupMemberRelation.OTHER_LOBSTER

    PageWrapper(viewModel) {
        Column(modifier = Modifier.fillMaxSize().background(UniClawPageStyle.pageBackground)) {
            PageTopBar(
                title = stringResource(R.string.pages_group_member_profile_title),
                showBottomDivider = true,
                dividerColor = UniClawPageStyle.topBarDivider
            )
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = pageHorizontalPadding, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(UniClawPageStyle.cardBackground, RoundedCornerShape(20.dp))
                        .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, RoundedCornerShape(20.dp))
                        .padding(horizontal = 18.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // fallbackLabel is the first character of displayName, or an empty string if
                    // the name is empty.
                    AvatarView(
                        label = displayName,
                        isClaw = isLobster,
                        size = 52.dp,
                        avatarUrl = displayAvatar,
                        fallbackLabel = displayName.take(1)
                    )
                    // weight(1f) gives the text column the row's remaining width after the 52dp
                    // avatar. This lets a long name ellipsize on one line instead of pushing the
                    // row wider.
                    Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(
                            text = displayName,
                            style = TextStyle(
                                fontSize = getDpText(18),
                                fontWeight = FontWeight.W600,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            ),
                            color = UniClawDesignSpec.Colors.textListTitle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // displayCode is formatted into the shared friends id string.
                        Text(
                            text = stringResource(R.string.pages_friends_id_format, displayCode),
                            style = TextStyle(
                                fontSize = getDpText(12),
                                fontWeight = FontWeight.W400,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            ),
                            color = UniClawDesignSpec.Colors.textSecondary,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                }
                // The hint depends only on relation, not on relationResolved, so it can show
                // before any action buttons appear.
                if (relation == GroupMemberRelation.OTHER_LOBSTER) {
                    Text(
                        text = stringResource(R.string.pages_group_member_profile_lobster_other_hint),
                        style = TextStyle(
                            fontSize = getDpText(13),
                            fontWeight = FontWeight.W400,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                        color = UniClawDesignSpec.Colors.textSecondary,
                        modifier = Modifier.padding(horizontal = 4.dp)
                    )
                }
                // Nothing below this check renders until the view model marks the relation
                // resolved. This keeps an unresolved relation from briefly showing the wrong
                // button.
                if (viewModel.relationResolved) {
                    // CAN_ADD gives an active add-friend button and REQUEST_SENT gives a disabled
                    // sent label. Every other relation adds no button here.
                    when (relation) {
                        GroupMemberRelation.CAN_ADD -> UniClawPrimaryButton(
                            text = stringResource(R.string.pages_chat_add_friend),
                            onClick = { viewModel.sendFriendRequest() }
                        )
                        GroupMemberRelation.REQUEST_SENT -> UniClawPrimaryButton(
                            text = stringResource(R.string.pages_friendadd_action_sent),
                            onClick = {},
                            enabled = false
                        )
                        else -> {}
                    }

                    // Messaging is offered to friends and to the viewer's own lobster. The wrapper
                    // Column is emitted only when it will hold at least one button, so its top
                    // padding never appears empty.
                    val showLobsterActions = relation == GroupMemberRelation.FRIEND || relation == GroupMemberRelation.OWN_LOBSTER
                    if (showLobsterActions || viewModel.canToggleAdmin) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            if (viewModel.canToggleAdmin) {
                                GroupMemberSecondaryButton(
                                    text = stringResource(
                                        if (viewModel.targetIsAdmin) {
                                            R.string.pages_chat_group_cancel_admin
                                        } else {
                                            R.string.pages_chat_group_set_admin
                                        }
                                    ),
                                    onClick = { viewModel.toggleAdmin() }
                                )
                            }
                            if (showLobsterActions) {
                                // The lambda is remembered per displayName and memberUserId, so a
                                // name that resolves after load rebuilds it instead of keeping the
                                // prefill name.
                                val navigateToLobsterChat = remember(displayName, memberUserId) {
                                    {
                                        // URLEncoder uses form encoding: "Ann Lee" becomes
                                        // "Ann+Lee" and "/" becomes "%2F". A name therefore cannot
                                        // add path segments to the route.
                                        val encodedName = URLEncoder.encode(displayName, "UTF-8")
                                        // The route is chat, member id, LOBSTER's value, then the
                                        // encoded name. For example, id "u1" and name "Ann Lee"
                                        // give pages/chat/u1/<LOBSTER value>/Ann+Lee.
                                        RouterManager.navigate("pages/chat/${memberUserId}/${ConversationType.LOBSTER.value}/$encodedName")
                                    }
                                }
                                UniClawPrimaryButton(
                                    text = stringResource(R.string.pages_friend_detail_send_message),
                                    onClick = navigateToLobsterChat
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
 * Draws the full-width outlined button used for the admin toggle. It reuses the card background
 * and stroke at an 18dp radius so it matches the profile card.
 */
@Composable
private fun GroupMemberSecondaryButton(text: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    // Background and border come before the clickable modifier and padding comes after it. The
    // click area therefore covers the whole 14dp-padded box, and the same shape is passed to
    // uniclawClickable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(UniClawPageStyle.cardBackground, shape)
            .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, shape)
            .uniclawClickable(shape = shape, onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            style = TextStyle(
                fontSize = getDpText(15),
                fontWeight = FontWeight.W500,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            ),
            color = UniClawDesignSpec.Colors.textPrimary
        )
    }
}
