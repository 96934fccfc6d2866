/*
 * Draws one row of a lazy list of group admins and serves as the item content lambda that receives
 * the row index. The row looks up its member by index and shows an avatar and a single-line name.
 * Only when removal is allowed, it also shows a tappable cancel-admin chip that passes that member
 * to the removal callback. A divider, inset to line up with the name text, follows each row.
 */
package com.peldavo.claw.pages.groupmanage.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.peldavo.claw.R
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.pages.conversationlist.model.GroupMember

class GroupAdminsListItem(
    private val items: List<GroupMember>,
    private val canRemove: Boolean,
    private val onRemove: (GroupMember) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items, since an index past the end throws, so the list's item
        // count has to come from this same list.
        val setting = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val name = memberDisplayName(setting)
            // fallbackLabel gets the name's first character, and take(1) yields an empty string
            // for an empty name rather than throwing.
            AvatarView(
                name,
                false,
                38.dp,
                avatarUrl = setting.avatar,
                fallbackLabel = name.take(1),
            )
            // Weight 1f gives the name all the width left after the avatar and the chip, so a long
            // name is cut with an ellipsis instead of pushing the chip out of the row.
            Text(
                text = name,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                color = UniClawDesignSpec.Colors.textListTitle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyle(
                    fontSize = 15.dpText,
                    fontWeight = FontWeight.W500,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
            if (canRemove) {
                // The click lambda is remembered per callback and member, so recomposition reuses
                // it unless the row now shows a different member or the callback changes.
                val onclick = remember(
                    this@GroupAdminsListItem.onRemove,
                    setting,
                ) { { this@GroupAdminsListItem.onRemove(setting) } }
                // Modifier order matters here: background and border are drawn first, and padding
                // comes after clickable, so the whole padded chip area responds to taps.
                Box(
                    modifier = Modifier
                        .background(Color(0xFFF4F4F4), RoundedCornerShape(12.dp))
                        .border(0.5.dp, UniClawPageStyle.cardStroke, RoundedCornerShape(12.dp))
                        .clickable(onClick = onclick)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.pages_chat_group_cancel_admin),
                        color = Color(0xFF717171),
                        style = TextStyle(
                            fontSize = 12.dpText,
                            fontWeight = FontWeight.W500,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            }
        }
        // The 66dp start inset equals the 16dp row padding plus the 38dp avatar plus the 12dp name
        // padding, so the divider begins under the name.
        HorizontalDivider(
            modifier = Modifier.padding(start = 66.dp),
            thickness = UniClawPageStyle.hairlineThickness,
            color = UniClawPageStyle.cardItemDivider
        )
    }
}
