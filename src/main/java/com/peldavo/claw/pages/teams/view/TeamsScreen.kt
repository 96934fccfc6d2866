package com.peldavo.claw.pages.teams.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.GroupStyleTopBarPageLayout
import com.peldavo.claw.common.ui.theme.ClawDesignTokens
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.viewmodel.TeamsViewModel

/**
 * The default view model is taken from the nearest ViewModelStoreOwner, so it survives
 * recomposition and configuration changes.
 */
@Composable
fun TeamsScreen(
    viewModel: TeamsViewModel = viewModel(),
) {
    // Keyed on Unit, this refresh runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refresh()
    }

    PageWrapper(viewModel = viewModel) {
        GroupStyleTopBarPageLayout(
            title = stringResource(R.string.pages_teams_title),
            onBack = { RouterManager.back() },
            backgroundColor = ClawDesignTokens.background,
        ) {
            TeamsContent(viewModel = viewModel)
        }
    }
}

@Composable
private fun TeamCard(team: Team) {
    val shape = RoundedCornerShape(14.dp)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The route embeds the team id exactly as stored, so the detail page's route
                // pattern must accept that id's form.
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
                // Shows at most the first three members' avatars, in list order; a team with no
                // members shows none, and the row still lays out.
                team.members.take(3).forEach { member ->
                    AvatarView(
                        avatarUrl = member.avatar,
                        showPlaceholder = false,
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
                // The count uses the full member list, not the three avatars, so five members show
                // three avatars and a count of 5.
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
