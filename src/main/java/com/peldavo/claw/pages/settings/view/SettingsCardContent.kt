/*
 * Lays out five clickable setting rows with a divider between each pair. A click navigates by
 * route, starts an update check, sets the caller-owned clear-records flag, or calls one of the
 * agreement openers. Every value and state comes from the caller, and nothing here keeps its own
 * state.
 */
package com.peldavo.claw.pages.settings.view

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.update.AppUpdateViewModel

/**
 * Renders the settings list inside the outer card.
 * 渲染外层卡片内的设置列表项。
 */
@Composable
internal fun ColumnScope.SettingsCardContent(
    displayedCurrentVersion: String,
    updateViewModel: AppUpdateViewModel,
    context: Context,
    showClearRecordsDialog: MutableState<Boolean>,
) {
    // The route is a literal path string, so renaming that route means editing this text too.
    SettingRow(
        label = stringResource(R.string.pages_settings_profile_info),
        onClick = { RouterManager.navigate("pages/profile/settings") }
    )
    SettingsItemDivider()
    // Shows the version prefixed with v, so 1.2.0 displays as v1.2.0. The click passes true as
    // checkForUpdate's second argument.
    SettingRow(
        label = stringResource(R.string.pages_settings_check_update),
        value = "v$displayedCurrentVersion",
        valueColor = UniClawDesignSpec.Colors.textSecondary,
        onClick = { updateViewModel.checkForUpdate(context, true) }
    )
    SettingsItemDivider()
    // Opens the confirm dialog; the clear itself runs only after confirming.
    SettingRow(
        label = stringResource(R.string.pages_chat_settings_clear_records),
        onClick = { showClearRecordsDialog.value = true }
    )
    SettingsItemDivider()
    SettingRow(
        label = stringResource(R.string.pages_settings_service_agreement),
        onClick = { openServiceAgreement() }
    )
    SettingsItemDivider()
    SettingRow(
        label = stringResource(R.string.pages_settings_privacy_agreement),
        onClick = { openPrivacyAgreement() }
    )
}
