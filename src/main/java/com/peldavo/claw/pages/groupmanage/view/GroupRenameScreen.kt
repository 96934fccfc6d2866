/*
 * Renders a screen for renaming a group, backed by GroupRenameViewModel. On entry it asks the view
 * model to load the group, passing the caller's name as fallbackName. The text field reads
 * viewModel.input and writes every edit back through updateInput, so the view model owns the typed
 * text. The save button is enabled only while canSubmit is true, and it hands submit a callback
 * that navigates back.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.groupmanage.viewmodel.GroupRenameViewModel

@Composable
fun GroupRenameScreen(
    groupId: String,
    initialGroupName: String,
    viewModel: GroupRenameViewModel = viewModel()
) {
    // Keyed on groupId and initialGroupName, so load runs when the screen first composes and again
    // only when either key changes, not on every recomposition.
    LaunchedEffect(groupId, initialGroupName) {
        viewModel.load(groupId = groupId, fallbackName = initialGroupName)
    }

    PageWrapper(viewModel = viewModel) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The back arrow only pops the route, so nothing typed is submitted when leaving this
            // way.
            GroupStylePageTopBar(
                title = stringResource(R.string.pages_chat_group_rename),
                onBackClick = { RouterManager.back() },
                dividerColor = UniClawPageStyle.topBarDivider
            )

            // Modifier order matters here. The outer padding sits outside the pill, so
            // height(48.dp) sets the pill itself, giving 32 + 48 = 80dp of vertical space. Clip,
            // background and border then share the 32dp shape, which gives fully rounded ends on a
            // 48dp-high box. The final 18dp padding insets the text inside the border.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = pageHorizontalPadding, top = 32.dp, end = pageHorizontalPadding)
                    .height(48.dp)
                    .clip(RoundedCornerShape(32.dp))
                    .background(UniClawPageStyle.cardBackground)
                    .border(
                        shape = RoundedCornerShape(32.dp),
                        color = UniClawPageStyle.cardStroke,
                        width = UniClawPageStyle.hairlineThickness
                    )
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The field has singleLine set, so pressing Enter cannot add a line break to the
                // name.
                BasicTextField(
                    value = viewModel.input,
                    onValueChange = viewModel::updateInput,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(
                        color = UniClawDesignSpec.Colors.textListTitle,
                        fontSize = getDpText(14),
                        fontWeight = FontWeight.W500,
                        lineHeight = getDpText(22),
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    ),
                    singleLine = true,
                    decorationBox = { innerTextField ->
                        if (viewModel.input.isBlank()) {
                            // The hint uses isBlank, so input made only of spaces still shows the
                            // hint alongside it. Its size, weight and line height match the
                            // field's text style, so the hint lines up with typed text. Only the
                            // colour differs.
                            Text(
                                text = stringResource(R.string.pages_chat_group_name_hint),
                                color = UniClawDesignSpec.Colors.textSecondary,
                                style = TextStyle(
                                    fontSize = getDpText(14),
                                    fontWeight = FontWeight.W500,
                                    lineHeight = getDpText(22),
                                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                                )
                            )
                        }
                        innerTextField()
                    }
                )
            }

            // canSubmit and the click handler both come from the view model, which keeps the
            // enabled state and the submit logic in one place.
            UniClawActionButton(
                text = stringResource(R.string.pages_friend_remark_save),
                onClick = { viewModel.submit { RouterManager.back() } },
                enabled = viewModel.canSubmit,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = pageHorizontalPadding, top = 24.dp, end = pageHorizontalPadding)
            )
        }
    }
}
