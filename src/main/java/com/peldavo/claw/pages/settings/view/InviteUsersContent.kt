/*
 * Builds the scrollable body of the invite-users page inside a Box scope, reading invite details,
 * link and records from the ProfileViewModel. It opens the invite dialog by setting the
 * MutableState flag it receives. From top to bottom, the column shows a hero card, a row of two
 * summary cards, the link card and the records card. Copy and share clicks go to
 * CopyInviteLinkAction and OpenShareSheetAction, which are built from the same context, texts,
 * clipboard manager and share-sheet state.
 */
package com.peldavo.claw.pages.settings.view

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.profile.viewmodel.ProfileViewModel

class InviteUsersContent(
    private val scrollState: ScrollState,
    private val viewModel: ProfileViewModel,
    private val showInviteDialog: MutableState<Boolean>,
    private val context: Context,
    private val copyFailedText: String,
    private val copySuccessText: String,
    private val clipboardManager: ClipboardManager?,
    private val showShareSheet: MutableState<Boolean>
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        // Scroll comes before padding, so the padding sits inside the scrolled content and moves
        // with it instead of staying fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = pageHorizontalPadding, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The hero card's click only sets the shared dialog flag to true;
            // HideInviteDialogAction clears the same flag.
            InviteHeroCard {
                showInviteDialog.value = true
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both cards have a weight of 1, so they split the row width left after the 12 dp
                // gap evenly.
                InviteSummaryCard(
                    title = stringResource(R.string.pages_invite_users_total_token),
                    value = formatSummaryValue(viewModel.inviteDetails.totalRewardToken),
                    modifier = Modifier.weight(1f)
                )
                // The success count is shown as its plain toString form, while the token total
                // goes through formatSummaryValue.
                InviteSummaryCard(
                    title = stringResource(R.string.pages_invite_users_success_count),
                    value = viewModel.inviteDetails.total.toString(),
                    modifier = Modifier.weight(1f)
                )
            }
            InviteLinkCard(
                inviteLink = viewModel.inviteLink,
                onCopyClick = CopyInviteLinkAction(viewModel, context, copyFailedText, copySuccessText, clipboardManager),
                onShareClick = OpenShareSheetAction(viewModel, context, copyFailedText, showShareSheet)
            )
            InviteRecordsCard(records = viewModel.inviteRecords)
        }
    }
}
