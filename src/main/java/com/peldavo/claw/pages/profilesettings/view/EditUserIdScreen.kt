/*
 * Renders the screen for changing a user ID, with all displayed state held by EditUserIdViewModel.
 * On first composition it asks the model to refresh. On each recomposition it reads the input, the
 * remaining change count, the availability status and the message from the model. Typing flows
 * back through updateInput, and the save button is enabled only while changes remain and the model
 * allows submission. Pressing save hands the model a callback that navigates back, so leaving the
 * page depends on the model invoking it.
 */
package com.peldavo.claw.pages.profilesettings.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.peldavo.claw.common.ui.UniClawGlassInputField
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.profilesettings.viewmodel.EditUserIdViewModel
import com.peldavo.claw.pages.profilesettings.viewmodel.UserIdAvailabilityStatus

/**
 * 编辑 UserID 页面。
 */
@Composable
fun EditUserIdScreen(
    model: EditUserIdViewModel = viewModel()
) {
    // Keyed on Unit, so refresh runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        model.refresh()
    }

    PageWrapper(viewModel = model) {
        // Both conditions must hold: with remainingChanges at 0 the button stays disabled even if
        // canSubmit is true, and with 3 remaining it still waits for canSubmit.
        val canSave = model.remainingChanges > 0 && model.canSubmit
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            GroupStylePageTopBar(
                title = stringResource(id = R.string.pages_edit_userid_title),
                dividerColor = UniClawPageStyle.topBarDivider
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = pageHorizontalPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The field is controlled: it shows model.input and forwards each edit to
                // updateInput, so typed text appears only once the model stores it.
                UniClawGlassInputField(
                    value = model.input,
                    onValueChange = model::updateInput,
                    placeholder = stringResource(id = R.string.pages_edit_userid_hint),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 32.dp)
                )

                // The remaining count is passed as the format argument of the string resource, so
                // a count of 2 fills its placeholder with 2.
                Text(
                    text = stringResource(id = R.string.pages_edit_userid_remaining, model.remainingChanges),
                    modifier = Modifier.padding(start = 6.dp, top = 10.dp),
                    color = UniClawDesignSpec.Colors.textSecondary,
                    style = TextStyle(
                        fontSize = 12.dpText,
                        fontWeight = FontWeight.W400,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )

                // A blank message hides this line entirely, whatever the availability status is.
                if (model.availabilityMessage.isNotBlank()) {
                    Text(
                        text = model.availabilityMessage,
                        modifier = Modifier.padding(start = 6.dp, top = 6.dp),
                        color = when (model.availabilityStatus) {
                            // Only AVAILABLE gets the success color; CHECKING and IDLE stay
                            // neutral, and UNAVAILABLE, INVALID and ERROR all share the danger
                            // color.
                            UserIdAvailabilityStatus.AVAILABLE -> UniClawDesignSpec.Colors.success
                            UserIdAvailabilityStatus.CHECKING,
                            UserIdAvailabilityStatus.IDLE -> UniClawDesignSpec.Colors.textSecondary

                            UserIdAvailabilityStatus.UNAVAILABLE,
                            UserIdAvailabilityStatus.INVALID,
                            UserIdAvailabilityStatus.ERROR -> UniClawDesignSpec.Colors.danger
                        },
                        style = TextStyle(
                            fontSize = 12.dpText,
                            fontWeight = FontWeight.W400,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            }

            // Sits outside the padded inner column, so it applies pageHorizontalPadding itself to
            // line up with the input field above.
            UniClawActionButton(
                text = stringResource(id = R.string.pages_edit_userid_save),
                onClick = {
                    model.submit {
                        // Navigation back happens only when submit calls this callback; a click
                        // alone never leaves the screen.
                        RouterManager.back()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = com.peldavo.claw.common.ui.theme.pageHorizontalPadding,
                        top = 24.dp,
                        end = com.peldavo.claw.common.ui.theme.pageHorizontalPadding
                    ),
                enabled = canSave
            )
        }
    }
}
