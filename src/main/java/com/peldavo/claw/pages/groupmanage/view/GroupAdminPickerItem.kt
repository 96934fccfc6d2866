/*
 * Draws one row of the admin picker list for the member at a given index: avatar, a single-line
 * name, and a check mark showing whether that member's userId is in the selected set, followed by
 * an inset divider. Tapping anywhere on the row passes the userId to onToggle. The row does not
 * change the selection itself, so the check only updates when the caller supplies a new
 * selectedUserIds.
 */
package com.peldavo.claw.pages.groupmanage.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.pages.conversationlist.model.GroupMember

internal class GroupAdminPickerItem(
    private val items: List<GroupMember>,
    private val onToggle: (String) -> Unit,
    private val selectedUserIds: Set<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, otherwise this lookup throws.
        val member = items[index]
        val displayName = memberDisplayName(member)
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .clickable { onToggle(member.userId) }
                    .padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarView(
                displayName,
                false,
                38.dp,
                avatarUrl = member.avatar,
                fallbackLabel = displayName.take(1),
            )
            Text(
                text = displayName,
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                color = UniClawDesignSpec.Colors.textListTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style =
                    TextStyle(
                        fontSize = 15.dpText,
                        fontWeight = FontWeight.W500,
                        platformStyle =
                            PlatformTextStyle(
                                includeFontPadding = false,
                            ),
                    ),
            )
            // Selection is matched by userId, the same value that onToggle receives.
            GroupAdminPickerSelectionCheck(
                checked = selectedUserIds.contains(member.userId),
            )
        }
        // The start inset of 68dp equals the 18dp row padding plus the 38dp avatar plus the 12dp
        // name padding, so the divider begins under the name text.
        HorizontalDivider(
            modifier = Modifier.padding(start = 68.dp),
            thickness = UniClawPageStyle.hairlineThickness,
            color = UniClawPageStyle.cardItemDivider,
        )
    }
}
