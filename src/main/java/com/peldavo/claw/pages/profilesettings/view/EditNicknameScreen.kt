/*
 * Compose screen for editing a nickname, driven entirely by an EditNicknameViewModel. It asks the
 * model to refresh once on entry, then shows a top bar, a text field bound to the model's input,
 * and a save button. The button hands the model a callback that leaves the screen.
 */
package com.peldavo.claw.pages.profilesettings.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.UniClawGlassInputField
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.profilesettings.viewmodel.EditNicknameViewModel

/**
 * The default viewModel() gets the model from the nearest ViewModelStoreOwner, so the same
 * instance survives recomposition instead of being recreated.
 */
@Composable
fun EditNicknameScreen(model: EditNicknameViewModel = viewModel()) {
    // The constant Unit key means refresh runs once when the screen enters composition, not on
    // every recomposition. Leaving and re-entering composition runs it again.
    LaunchedEffect(Unit) { model.refresh() }
    PageWrapper(viewModel = model) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            GroupStylePageTopBar(
                title = stringResource(R.string.pages_edit_nickname_title),
                dividerColor = UniClawPageStyle.topBarDivider
            )
            // The field shows only model.input and sends edits through updateInput, so whatever
            // updateInput stores is exactly what the field displays next.
            UniClawGlassInputField(
                value = model.input,
                onValueChange = model::updateInput,
                placeholder = stringResource(R.string.pages_profile_nickname_hint),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = pageHorizontalPadding, top = 32.dp, end = pageHorizontalPadding),
                leadingIcon = null
            )
            // The enabled state comes from canSubmit and is read again on each recomposition.
            UniClawActionButton(
                text = stringResource(R.string.pages_edit_userid_save),
                onClick = {
                    model.submit {
                        // Navigation back happens only if submit invokes this callback, so the
                        // screen stays open otherwise.
                        RouterManager.back()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = pageHorizontalPadding, top = 24.dp, end = pageHorizontalPadding),
                enabled = model.canSubmit
            )
        }
    }
}
