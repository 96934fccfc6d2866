/*
 * Renders one friend row in the invite list: a selection check, the display name and a secondary
 * code line. Tapping the row or the check sends the same friend userId to onToggle. Whether the
 * check shows as selected is read from the selectedIds set given at construction.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.pages.friends.model.Friend

class InviteFriendListItemContent(
    private val items: List<Friend>,
    private val onToggle: (String) -> Unit,
    private val selectedIds: Set<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val friend = items[index]
        // Start-aligned, vertically centred row whose 6 dp vertical padding sits inside the
        // clickable area, so taps on the padding also toggle.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { onToggle(friend.userId) }
                    .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InviteFriendSelectionCheck(
                selected = friend.userId in selectedIds,
                onToggle = { onToggle(friend.userId) },
            )
            Column(
                modifier = Modifier.padding(start = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Primary line: the friend's display name in dark, bold 14 text.
                Text(
                    text = friendDisplayName(friend),
                    color = Color(0xFF191919),
                    fontSize = 14.dpText,
                    fontWeight = FontWeight.W600,
                )
                // Fall back to the user id when no user code is set
                Text(
                    text = friend.userCode.ifBlank { friend.userId },
                    color = Color(0xFF7A7A7A),
                    fontSize = 12.dpText,
                )
            }
        }
    }
}
