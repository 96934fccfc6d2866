/*
 * Draws one clickable row of the group mention panel inside a lazy list. The member at index is
 * read from items and shown as an avatar and name. The row's click action wraps onMentionSelect
 * and that member, so a selection goes back to the caller through the callback. The row is
 * followed by an inset divider unless index is the last index of candidates. Because the member
 * comes from items but the divider test uses candidates, the caller must pass lists of matching
 * order and length.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.pages.chat.viewmodel.GroupMentionMember

/**
 * Renders one mention candidate row; tapping anywhere on it passes that member's userId to onMentionSelect.
 */
@Composable
internal fun LazyItemScope.MentionPanelItem(
    items: List<GroupMentionMember>,
    onMentionSelect: (String) -> Unit,
    candidates: List<GroupMentionMember>,
    index: Int,
) {
    // An index outside items throws IndexOutOfBoundsException.
    val member = items[index]
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Background and click come before padding, so the surface and tap area span the full
        // width, including the 18 dp side padding.
        val rowModifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .background(UniClawDesignSpec.Colors.bgSurface)
            .uniclawClickable(onClick = MentionSelectAction(onMentionSelect, member))
            .padding(horizontal = 18.dp)
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar falls back to the first character of the name, or "#" when that character
            // is blank. For example, "" or " Ann" gives "#".
            AvatarView(
                label = member.displayName,
                isClaw = member.isLobster,
                size = 38.dp,
                avatarUrl = member.avatar,
                fallbackLabel = member.displayName.take(1).ifBlank { "#" },
                avatarRole = if (member.isLobster) AvatarRole.LOBSTER else AvatarRole.USER,
            )
            // weight(1f) gives the name all the row width left after the 38 dp avatar.
            Text(
                text = member.displayName,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                color = UniClawDesignSpec.Colors.textPrimary,
                fontSize = 15.dpText,
                fontWeight = FontWeight.W500,
            )
        }
        // No divider after the last candidate
        if (index != candidates.lastIndex) {
            // The 68 dp start inset equals 18 dp row padding plus the 38 dp avatar plus the 12 dp
            // text padding, so the divider lines up with the name.
            HorizontalDivider(
                modifier = Modifier.padding(
                    start = 68.dp,
                ),
                thickness = UniClawPageStyle.hairlineThickness,
                color = UniClawPageStyle.cardItemDivider,
            )
        }
    }
}
