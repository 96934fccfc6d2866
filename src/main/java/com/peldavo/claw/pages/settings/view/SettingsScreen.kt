/*
 * Builds the settings page in Compose: SettingsScreen keeps the page's dialog flags, the debug tap
 * counter and the chat-clearing flag as remembered state. It passes that state down to the page
 * content and to the logout, clear-records and debug-password dialogs, and each dialog is composed
 * only while its flag is true. Two top-level helpers hold the logic those callbacks rely on:
 * clearAllChatRecords blocks a second clear while one is running and picks a toast from the result
 * counts, and onEmptyAreaTapped counts quick taps before opening the password dialog. The
 * remaining composables are shared pieces for the content: card container, divider, entry row,
 * logout button, plus the private password dialog.
 */
package com.peldavo.claw.pages.settings.view

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.GroupStyleTopBarPageLayout
import com.peldavo.claw.common.ui.SecondaryEntryRow
import com.peldavo.claw.common.ui.UniClawDangerEntryButton
import com.peldavo.claw.common.ui.UniClawDangerNoticeDialog
import com.peldavo.claw.common.ui.UniClawDialogPrimaryButton
import com.peldavo.claw.common.ui.UniClawGlassInputField
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.theme.PageHorizontalPadding
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.update.AppUpdateDialogHost
import com.peldavo.claw.common.update.AppUpdateService
import com.peldavo.claw.common.update.AppUpdateViewModel
import com.peldavo.claw.pages.settings.viewmodel.ClearChatRecordsResult
import com.peldavo.claw.pages.settings.viewmodel.SettingsViewModel

/**
 * Number of taps onEmptyAreaTapped must count, each within the reset window of the previous one,
 * before it opens the debug password dialog.
 */
private const val DEBUG_TAP_THRESHOLD = 20

/**
 * Largest gap in milliseconds allowed between two counted taps; a longer gap starts the count
 * again from the current tap.
 */
private const val DEBUG_TAP_RESET_WINDOW_MS = 1_200L

@Composable
fun SettingsScreen(model: SettingsViewModel = viewModel()) {
    // The same update view model instance is given to the page content and to AppUpdateDialogHost,
    // so both read one shared state.
    val appUpdateModel: AppUpdateViewModel = viewModel()
    val showLogoutDialog = remember { mutableStateOf(false) }
    val showDebugPasswordDialog = remember { mutableStateOf(false) }
    val showClearRecordsDialog = remember { mutableStateOf(false) }
    // True while a clear request is running; clearAllChatRecords checks it so that repeated
    // confirmations do not start overlapping clears.
    val clearingChatRecords = remember { mutableStateOf(false) }
    // Tap count and the wall-clock time of the last tap, both read and updated by
    // onEmptyAreaTapped.
    val debugTapCount = remember { mutableStateOf(0) }
    val lastDebugTapAt = remember { mutableStateOf(0L) }

    val context = LocalContext.current
    // Both texts are resolved here during composition because clearAllChatRecords shows them from
    // a result callback, where stringResource cannot be called; the partial-result message uses
    // context.getString instead because it needs format arguments.
    val clearSuccessText = stringResource(R.string.pages_settings_clear_records_success)
    val clearFailedText = stringResource(R.string.pages_settings_clear_records_failed)

    // 更新模块未提供版本号时回退到本地应用版本。
    val fallbackVersion = remember(context) { AppUpdateService.currentAppVersion(context) }
    // ifBlank also falls back when the reported version is only whitespace, not just when it is
    // empty.
    val currentVersion = appUpdateModel.currentVersion.ifBlank { fallbackVersion }

    PageWrapper(viewModel = model) {
        Box(
            modifier =
                Modifier
                    .fillMaxSize(),
        ) {
            // The page sits in its own Box, and the dialogs are siblings in the outer Box, so the
            // conditional blur affects only the page behind the logout dialog.
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(UniClawPageStyle.pageBackground)
                        .then(
                            if (showLogoutDialog.value) {
                                // The blur is applied only behind the logout dialog.
                                Modifier.blur(16.dp)
                            } else {
                                Modifier
                            },
                        ),
            ) {
                GroupStyleTopBarPageLayout(
                    title = stringResource(R.string.pages_settings_title),
                    onBackClick = NavigateBackAction,
                    dividerColor = UniClawPageStyle.topBarDivider,
                ) {
                    SettingsScreenContent(
                        displayedCurrentVersion = currentVersion,
                        updateViewModel = appUpdateModel,
                        context = context,
                        showLogoutDialog = showLogoutDialog,
                        showClearRecordsDialog = showClearRecordsDialog,
                        lastDebugTapAt = lastDebugTapAt,
                        debugTapCount = debugTapCount,
                        showDebugPasswordDialog = showDebugPasswordDialog,
                    )
                }
            }

            // Each dialog callback receives the MutableState flag itself rather than its value, so
            // the callback can clear the flag and remove the dialog on the next recomposition.
            if (showLogoutDialog.value) {
                UniClawDangerNoticeDialog(
                    title = stringResource(R.string.pages_profile_logout),
                    message = stringResource(R.string.pages_settings_logout_confirm_message),
                    confirmText = stringResource(R.string.pages_settings_logout_confirm_action),
                    onConfirm = LogoutAction(model, showLogoutDialog),
                    dismissText = stringResource(R.string.common_action_cancel),
                    onDismissClick = CancelLogoutDialog(showLogoutDialog),
                    onDismissRequest = DismissLogoutDialog(showLogoutDialog),
                )
            }

            if (showClearRecordsDialog.value) {
                UniClawDangerNoticeDialog(
                    title = stringResource(R.string.pages_chat_settings_clear_records_confirm_title),
                    message = stringResource(R.string.pages_settings_clear_records_confirm_message),
                    confirmText = stringResource(R.string.common_action_confirm),
                    onConfirm = ClearRecordsConfirm(
                        showClearRecordsDialog,
                        model,
                        clearingChatRecords,
                        context,
                        clearSuccessText,
                        clearFailedText,
                    ),
                    dismissText = stringResource(R.string.common_action_cancel),
                    onDismissClick = CancelClearRecordsDialog(showClearRecordsDialog),
                    onDismissRequest = DismissClearRecordsDialog(showClearRecordsDialog),
                )
            }

            if (showDebugPasswordDialog.value) {
                DebugEntryPasswordDialog(
                    onDismiss = DismissDebugPasswordDialog(showDebugPasswordDialog),
                    onAuthorized = DebugPasswordConfirm(showDebugPasswordDialog),
                )
            }

            // Composed on every pass regardless of the local dialog flags; it gets only the update
            // view model.
            AppUpdateDialogHost(viewModel = appUpdateModel)
        }
    }
}

/**
 * Navigation goes through RouterManager using string routes, not through a NavController.
 */
internal fun openServiceAgreement() {
    RouterManager.navigate("pages/agreement/service")
}

internal fun openPrivacyAgreement() {
    RouterManager.navigate("pages/agreement/privacy")
}

internal fun clearAllChatRecords(
    viewModel: SettingsViewModel,
    clearingChatRecords: MutableState<Boolean>,
    context: Context,
    clearSuccessText: String,
    clearFailedText: String,
) {
    // Re-entry guard: the flag is set before the request and cleared only inside the result
    // callback, so any call made in between returns at once.
    if (clearingChatRecords.value) return
    clearingChatRecords.value = true
    viewModel.clearAllChatRecords { result: ClearChatRecordsResult ->
        clearingChatRecords.value = false
        // Branches run in order; for example, cleared 0 and failed 0 shows success, cleared 3 and
        // failed 1 shows the partial message with 3 and 1, and cleared 0 and failed 2 shows the
        // failure text.
        when {
            result.failedCount == 0 -> {
                UniClawToast.show(context, clearSuccessText, Toast.LENGTH_SHORT)
            }
            result.clearedCount > 0 -> {
                // The partial string resource is formatted with the cleared count first and the
                // failed count second, so its placeholders must follow that order.
                val message =
                    context.getString(
                        R.string.pages_settings_clear_records_partial,
                        result.clearedCount,
                        result.failedCount,
                    )
                UniClawToast.show(context, message, Toast.LENGTH_SHORT)
            }
            else -> {
                UniClawToast.show(context, clearFailedText, Toast.LENGTH_SHORT)
            }
        }
    }
}

// 在重置窗口内连续点击空白区域达到阈值后，弹出调试入口密码框。
internal fun onEmptyAreaTapped(
    lastDebugTapAt: MutableState<Long>,
    debugTapCount: MutableState<Int>,
    showDebugPasswordDialog: MutableState<Boolean>,
) {
    // Uses the wall clock, so a change to the device time can reset the count early or keep it
    // running longer.
    val now = System.currentTimeMillis()
    // Example: taps at 1000 ms and 2300 ms differ by 1300, which is more than 1200, so the count
    // drops to 0 and this tap makes it 1. Because lastDebugTapAt starts at 0, the very first tap
    // always resets.
    if (now - lastDebugTapAt.value > DEBUG_TAP_RESET_WINDOW_MS) {
        debugTapCount.value = 0
    }
    // The timestamp is updated on every tap, so the window is measured from the previous tap, not
    // from the first tap in the series.
    lastDebugTapAt.value = now
    debugTapCount.value += 1
    // On the 20th tap in a row the count is reset before the dialog opens, so opening it again
    // takes another 20 taps.
    if (debugTapCount.value >= DEBUG_TAP_THRESHOLD) {
        debugTapCount.value = 0
        showDebugPasswordDialog.value = true
    }
}

@Composable
internal fun SettingsLogoutButton(
    onClick: () -> Unit,
) {
    UniClawDangerEntryButton(
        text = stringResource(R.string.pages_profile_logout),
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    // Clipping comes before background so the fill follows the rounded card shape, and the border
    // is drawn with the same shape so it lines up with the clipped edge.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(UniClawPageStyle.defaultCardShape)
                .background(UniClawPageStyle.cardBackground)
                .border(
                    width = 0.5.dp,
                    color = UniClawPageStyle.cardStroke,
                    shape = UniClawPageStyle.defaultCardShape,
                ),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        content = content,
    )
}

@Composable
internal fun SettingsItemDivider() {
    // The divider is inset 16 dp on each side, so it does not reach the card's rounded edges.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = UniClawPageStyle.hairlineThickness,
        color = UniClawPageStyle.cardItemDivider,
    )
}

@Composable
internal fun SettingRow(
    label: String,
    danger: Boolean = false,
    value: String = "",
    valueColor: Color = UniClawDesignSpec.Colors.textListTitle,
    showArrow: Boolean = true,
    onClick: () -> Unit,
) {
    // 分组卡片内二级页面入口：标题与值统一使用 16 号字、W400 字重。
    SecondaryEntryRow(
            label = label,
            onClick = onClick,
            danger = danger,
            value = value,
            valueColor = valueColor,
            showArrow = showArrow,
            labelFontSize = 16.dpText,
            valueFontSize = 16.dpText,
            labelFontWeight = FontWeight.W400,
            valueFontWeight = FontWeight.W400,
        )
}

@Composable
private fun DebugEntryPasswordDialog(
    onDismiss: () -> Unit,
    onAuthorized: () -> Unit,
) {
    // Password and error state are remembered inside the dialog, so they start empty again each
    // time the dialog leaves composition and is shown again.
    val password = remember { mutableStateOf("") }
    val hasError = remember { mutableStateOf(false) }
    val errorText = stringResource(R.string.pages_debug_access_error)
    // Two separate interaction sources are used with indication null, so taps on the dim overlay
    // or on the card body show no ripple.
    val overlayInteraction = remember { MutableInteractionSource() }
    val cardInteraction = remember { MutableInteractionSource() }
    val cardShape = RoundedCornerShape(24.dp)

    Dialog(
        onDismissRequest = onDismiss,
        properties =
            DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
    ) {
        // The overlay's clickable catches taps anywhere outside the card and passes them to
        // DebugEntryPasswordEmptyAction.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color(0x73000000))
                    .clickable(
                        interactionSource = overlayInteraction,
                        indication = null,
                        onClick = DebugEntryPasswordEmptyAction,
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // Padding comes before widthIn, so the 335 dp cap applies to the card inside the page
            // padding. The card's own clickable takes taps on its body, so they are not passed on
            // to the overlay behind it.
            Column(
                modifier =
                    Modifier
                        .padding(horizontal = PageHorizontalPadding)
                        .widthIn(max = 335.dp)
                        .fillMaxWidth()
                        .clip(cardShape)
                        .background(UniClawDesignSpec.Colors.white, cardShape)
                        .border(
                            width = UniClawPageStyle.hairlineThickness,
                            color = UniClawPageStyle.cardStroke,
                            shape = cardShape,
                        )
                        .clickable(
                            interactionSource = cardInteraction,
                            indication = null,
                            onClick = DebugEntryPasswordEmptyAction2,
                        )
                        .padding(horizontal = 16.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = stringResource(R.string.pages_debug_access_title),
                    color = Color(0xFF191919),
                    textAlign = TextAlign.Center,
                    style =
                        TextStyle(
                            fontSize = 20.dpText,
                            fontWeight = FontWeight.W500,
                            lineHeight = 30.dpText,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                )
                // The change handler gets both the password and the error state, so typing can
                // update the error flag as well as the text.
                UniClawGlassInputField(
                    value = password.value,
                    onValueChange = DebugPasswordChangeHandler(password, hasError),
                    placeholder = stringResource(R.string.pages_debug_access_placeholder),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                        ),
                    visualTransformation = PasswordVisualTransformation(),
                )
                // The error line is composed only while hasError is true, so showing it pushes the
                // buttons down instead of leaving blank space for it.
                if (hasError.value) {
                    Text(
                        text = errorText,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp),
                        color = Color(0xFFD43B3B),
                        style =
                            TextStyle(
                                fontSize = 12.dpText,
                                fontWeight = FontWeight.W500,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                    )
                }
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel calls onDismiss directly, the same callback the dialog uses for a
                    // back press.
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .height(52.dp)
                                .clip(RoundedCornerShape(26.dp))
                                .background(UniClawDesignSpec.Colors.white)
                                .border(
                                    width = UniClawPageStyle.hairlineThickness,
                                    color = UniClawPageStyle.cardStroke,
                                    shape = RoundedCornerShape(26.dp),
                                )
                                .uniclawClickable(
                                    shape = RoundedCornerShape(26.dp),
                                    onClick = onDismiss,
                                ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(R.string.common_action_cancel),
                            color = Color(0xFF717171),
                            textAlign = TextAlign.Center,
                            style =
                                TextStyle(
                                    fontSize = 16.dpText,
                                    fontWeight = FontWeight.W500,
                                    lineHeight = 24.dpText,
                                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                                ),
                        )
                    }
                    // The submit action gets the current password state, the error state and
                    // onAuthorized. The check that decides between authorizing and setting the
                    // error happens in that action, not in this composable.
                    UniClawDialogPrimaryButton(
                        text = stringResource(R.string.pages_debug_access_confirm),
                        onClick = DebugPasswordSubmitAction(onAuthorized, password, hasError),
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
