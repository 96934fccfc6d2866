/*
 * Shows the teams page: when the screen first composes it asks TeamsViewModel to refresh, then
 * draws the list from viewModel.teams inside PageWrapper and a top-bar layout whose back action
 * returns through RouterManager. Each team becomes a card, and tapping a card navigates to a
 * detail route built from the team id. The create button opens a dialog whose text field writes
 * into local state. Confirming passes the typed name to viewModel.createTeam and then closes the
 * dialog.
 */
package com.peldavo.claw.pages.teams.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.GroupStyleTopBarPageLayout
import com.peldavo.claw.common.ui.UniClawGlassInputField
import com.peldavo.claw.common.ui.UniClawNoticeDialog
import com.peldavo.claw.common.ui.UniClawPrimaryButton
import com.peldavo.claw.common.ui.theme.ClawDesignTokens
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.viewmodel.TeamsViewModel

@Composable
fun TeamsScreen(
    viewModel: TeamsViewModel = viewModel(),
) {
    // The Unit key never changes, so refresh runs once when the screen enters composition and not
    // on later recompositions; it runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) {
        viewModel.refresh()
    }

    PageWrapper(viewModel = viewModel) {
        GroupStyleTopBarPageLayout(
            title = stringResource(R.string.pages_teams_title),
            onBackClick = { RouterManager.back() },
            backgroundColor = ClawDesignTokens.background,
        ) {
            TeamsContent(viewModel = viewModel)
        }
    }
}

/** The team list (or its empty hint) above a create button, which asks for the new team's name. */
@Composable
private fun TeamsContent(viewModel: TeamsViewModel) {
    // Both values use remember, so they persist across recompositions but reset when TeamsContent
    // leaves composition.
    var creating by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list all the height the button leaves free, which keeps the button
        // pinned at the bottom however many teams there are.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // With no teams, the hint is the only item, because the items call below then adds
            // nothing.
            if (viewModel.teams.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.pages_teams_empty),
                        modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                        color = ClawDesignTokens.textSecondary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Keying by id ties each row to its team when the list changes; Compose lazy lists
            // require these keys to be unique.
            items(viewModel.teams, key = { it.id }) { team -> TeamCard(team) }
        }
        // The button only sets creating, and the dialog below reads that flag.
        UniClawPrimaryButton(
            text = stringResource(R.string.pages_teams_create_action),
            onClick = { creating = true },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        )
    }
    // The dialog is composed outside the Column, so it appears only while creating is true.
    if (creating) {
        // Clearing name together with the flag means the next time the dialog opens, the field
        // starts empty.
        val close = { creating = false; name = "" }
        UniClawNoticeDialog(
            title = stringResource(R.string.pages_teams_create_dialog_title),
            message = "",
            confirmText = stringResource(R.string.common_action_confirm),
            onConfirm = { viewModel.createTeam(name); close() },
            dismissText = stringResource(R.string.common_action_cancel),
            onDismissClick = close,
            messageContent = { modifier ->
                UniClawGlassInputField(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = stringResource(R.string.pages_teams_name_hint),
                    modifier = modifier.fillMaxWidth(),
                )
            },
        )
    }
}

@Composable
private fun TeamCard(team: Team) {
    val shape = RoundedCornerShape(14.dp)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The route embeds the team id; for example, id 42 gives "pages/team/detail/42".
                RouterManager.navigate("pages/team/detail/${team.id}")
            },
        shape = shape,
        color = ClawDesignTokens.surface,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 头像列表（最多3个）
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Only the first three members get avatars, a shorter list shows all of its
                // members, and an empty list shows none.
                team.members.take(3).forEach { member ->
                    AvatarView(
                        label = member.nickname,
                        isClaw = false,
                        avatarUrl = member.avatar,
                        size = 30.dp,
                        modifier = Modifier.padding(end = 4.dp),
                    )
                }
            }

            // 名称 + 人数
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = team.name,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.W600,
                    color = ClawDesignTokens.textPrimary,
                )
                // The count uses the full members list, so a team of 5 shows three avatars next to
                // a count of 5.
                Text(
                    text = stringResource(R.string.pages_teams_member_count_format, team.members.size),
                    style = MaterialTheme.typography.bodySmall,
                    color = ClawDesignTokens.textSecondary,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }

            // 右箭头
            Text(
                text = "›",
                style = MaterialTheme.typography.titleMedium,
                color = ClawDesignTokens.textSecondary,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}
