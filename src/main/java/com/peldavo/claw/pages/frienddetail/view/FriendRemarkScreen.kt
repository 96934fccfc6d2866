/*
 * Shows a screen for editing the remark of the friend identified by friendId, backed by a
 * FriendDetailViewModel obtained through viewModel() and wrapped in PageWrapper. On entry it asks
 * the model to load that friend. The text field reads and writes the model's remarkInput. The save
 * button hands saveRemark a callback that pops the route.
 */
package com.peldavo.claw.pages.frienddetail.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.frienddetail.viewmodel.FriendDetailViewModel

import androidx.compose.runtime.LaunchedEffect

@Composable
fun FriendRemarkScreen(friendId: String, model: FriendDetailViewModel = viewModel()) {
    // Keyed on friendId, so the load runs when the screen enters composition and again only if
    // friendId changes, not on the recompositions caused by typing.
    LaunchedEffect(friendId) { model.load(friendId) }
    PageWrapper(model) {
        Column(Modifier.fillMaxSize().background(UniClawPageStyle.pageBackground)) {
            GroupStylePageTopBar(
                stringResource(R.string.pages_profile_nickname),
                onBackClick = { RouterManager.back() },
                dividerColor = UniClawPageStyle.topBarDivider,
            )
            // Clip comes before background so the fill takes the rounded 32.dp shape, and the
            // border reuses that shape. The inner padding keeps text off the curved ends, and
            // CenterStart centers the single line vertically in the 48.dp height.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = pageHorizontalPadding, top = 32.dp, end = pageHorizontalPadding)
                    .height(48.dp)
                    .clip(RoundedCornerShape(32.dp))
                    .background(UniClawPageStyle.cardBackground)
                    .border(0.5.dp, UniClawPageStyle.cardStroke, RoundedCornerShape(32.dp))
                    .padding(horizontal = UniClawDesignSpec.Spacing.formGroup),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The field is controlled: it only displays model.remarkInput, so an edit appears
                // only if updateRemarkInput stores the new value back into remarkInput.
                BasicTextField(
                    value = model.remarkInput,
                    onValueChange = model::updateRemarkInput,
                    textStyle = UniClawDesignSpec.Type.input.copy(color = UniClawDesignSpec.Colors.textListTitle),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    decorationBox = { inner ->
                        if (model.remarkInput.isBlank()) {
                            // Uses isBlank, so input that is only spaces still shows the hint.
                            // inner() is then drawn in the same box, and the caret sits over the
                            // hint.
                            Text(
                                text = stringResource(R.string.pages_profile_nickname_hint),
                                color = UniClawDesignSpec.Colors.textPlaceholder,
                                style = UniClawDesignSpec.Type.inputPlaceholder,
                            )
                        }
                        inner()
                    },
                )
            }
            // Trimming makes the button follow the same rule as the hint: "   " gives "" and
            // disables save, while " Bo " gives "Bo" and enables it.
            val canSave = model.remarkInput.trim().isNotEmpty()
            // Navigation back happens only if saveRemark invokes the lambda it receives, so a save
            // that never calls it leaves the user on this screen.
            UniClawActionButton(
                text = stringResource(R.string.pages_friend_remark_save),
                onClick = { model.saveRemark { RouterManager.back() } },
                enabled = canSave,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = pageHorizontalPadding, top = 24.dp, end = pageHorizontalPadding),
            )
        }
    }
}
