/*
 * Runs the email binding flow as four local stages: a request page for the bound address (when one
 * exists), a request page for the new address, and a code page after each. The view model's step
 * decides which request page is shown. toStageWithSendCode moves to a code page only once a code
 * was sent, and back moves from a code page to its request page. The hidden code field keeps its
 * own TextFieldValue, synced from viewModel.codeInput, and focus is asked for on each stage change
 * and on resume. A six-digit code is submitted as soon as it is complete.
 */
package com.peldavo.claw.pages.profilesettings.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.UniClawGlassInputField
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.profilesettings.viewmodel.BindEmailViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * 绑定或更换邮箱。已绑定邮箱时先输入旧邮箱收到的验证码，再绑定新邮箱。
 */
@Composable
fun BindEmailScreen(viewModel: BindEmailViewModel = viewModel()) {
    // Page state local to the screen. It starts on the new-address request page and is reset by
    // the step effect below; the two code pages are set only here, never by the view model.
    val stage = remember { mutableStateOf(EmailFlowStage.REQUEST_NEW) }
    // Holds the hidden field's text together with its selection, which the view model's plain code
    // string does not carry.
    val codeFieldValue = remember { mutableStateOf(TextFieldValue("")) }
    val isCodeFocused = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val screenScope = rememberCoroutineScope()

    // Runs once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        viewModel.refresh()
    }
    // Whenever the view model's step changes, the page falls back to a request page. VERIFY_OLD
    // means a bound address must be verified first, so it maps to REQUEST_OLD; any other step maps
    // to the new-address page.
    LaunchedEffect(viewModel.step) {
        stage.value = if (viewModel.step == BindEmailViewModel.Step.VERIFY_OLD) {
            EmailFlowStage.REQUEST_OLD
        } else {
            EmailFlowStage.REQUEST_NEW
        }
    }
    LaunchedEffect(viewModel.codeInput) {
        // Copies in only a change made outside the field, with the cursor after the last
        // character. Text typed in the field already matches, so its selection is left alone.
        // Example: the view model clears "123456" to "", and the field becomes empty with the
        // cursor at 0.
        if (viewModel.codeInput != codeFieldValue.value.text) {
            codeFieldValue.value = TextFieldValue(viewModel.codeInput, TextRange(viewModel.codeInput.length))
        }
    }
    val requestFocus = BindEmailRequestCodeFocusAction(
        viewModel,
        screenScope,
        stage,
        codeFieldValue,
        focusManager,
        focusRequester,
        keyboard,
    )
    // Runs the focus action each time the stage changes, including when toStageWithSendCode opens
    // a code page.
    LaunchedEffect(stage.value) {
        requestFocus()
    }
    // The observer runs the same focus action each time the screen resumes. The object returned by
    // BindEmailDisposableEffect is the effect's disposal result, run when the lifecycle owner
    // changes or the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) requestFocus()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        BindEmailDisposableEffect(lifecycleOwner, observer)
    }
    // Shared by the system back gesture and the top bar, so both behave alike. A code page returns
    // to its own request page without sending another code; only a request page reaches the else
    // branch.
    val onBack: () -> Unit = {
        when (stage.value) {
            EmailFlowStage.VERIFY_OLD -> stage.value = EmailFlowStage.REQUEST_OLD
            EmailFlowStage.VERIFY_NEW -> stage.value = EmailFlowStage.REQUEST_NEW
            else -> BindEmailVerifyCodeBackAction()
        }
    }
    BackHandler(onBack = onBack)

    val title = when (stage.value) {
        EmailFlowStage.REQUEST_OLD -> stringResource(R.string.pages_bind_email_modify_title)
        // A blank current email means nothing is bound yet, so the first-bind title is shown
        // instead of the new-address title.
        EmailFlowStage.REQUEST_NEW -> if (viewModel.currentEmail.isBlank()) {
            stringResource(R.string.pages_bind_email_title)
        } else {
            stringResource(R.string.pages_bind_email_new_title)
        }
        else -> stringResource(R.string.pages_bind_input_code_title)
    }
    val updateCode = BindEmailUpdateCodeAction(viewModel)
    PageWrapper(viewModel) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
        ) {
            GroupStylePageTopBar(title = title, onBackClick = onBack)
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = pageHorizontalPadding)) {
                when (stage.value) {
                    EmailFlowStage.REQUEST_OLD -> BindCurrentTarget(
                        label = stringResource(R.string.pages_bind_email_current),
                        value = maskEmail(viewModel.currentEmail),
                        hint = stringResource(R.string.pages_bind_verify_current_email),
                        buttonText = stringResource(R.string.pages_bind_email_verify_old),
                        onClick = BindEmailVerifyOldAction(viewModel, stage),
                    )
                    EmailFlowStage.REQUEST_NEW -> {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            UniClawMailIcon()
                            UniClawGlassInputField(
                                value = viewModel.emailInput,
                                onValueChange = BindEmailUpdateEmailAction(viewModel),
                                placeholder = stringResource(R.string.pages_bind_email_hint),
                                modifier = Modifier.weight(1f),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            )
                        }
                        UniClawActionButton(
                            text = stringResource(R.string.pages_bind_email_send_code),
                            onClick = BindEmailVerifyNewAction(viewModel, stage),
                            modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                            enabled = viewModel.sendCodeCooldownSeconds == 0,
                        )
                    }
                    else -> BindCodeEntry(
                        description = stringResource(
                            R.string.pages_bind_code_desc_email,
                            if (stage.value == EmailFlowStage.VERIFY_OLD) {
                                // The old-address code page names the masked current email; the
                                // new-address page shows the address exactly as typed.
                                maskEmail(viewModel.currentEmail)
                            } else {
                                viewModel.emailInput
                            },
                        ),
                        value = codeFieldValue.value,
                        isFocused = isCodeFocused.value,
                        focusRequester = focusRequester,
                        onFocusChanged = VerifyCodeFocusChange(isCodeFocused),
                        onValueChange = VerifyCodeTextChange { code ->
                            updateCode(code)
                            // A full code submits at once; a refused code is cleared by the view
                            // model and the field is focused again.
                            if (code.length == BIND_CODE_LENGTH) {
                                // Called after updateCode, so the view model already holds the
                                // six-digit code. Success closes the whole page with
                                // RouterManager.back instead of returning to a request page.
                                viewModel.submit(
                                    onSuccess = { RouterManager.back() },
                                    onResult = { passed -> if (!passed) updateCode("") },
                                )
                            }
                        },
                        onFocusCodeInput = requestFocus,
                        cooldownSeconds = viewModel.sendCodeCooldownSeconds,
                        onResend = BindEmailSendCodeAction(viewModel),
                    )
                }
            }
        }
    }
}

/**
 * Sends a code to the address of the current step and opens the code page once it was sent.
 */
internal fun toStageWithSendCode(
    viewModel: BindEmailViewModel,
    stage: MutableState<EmailFlowStage>,
    target: EmailFlowStage,
) {
    // The stage changes only inside the callback, and only when sent is true, so a failed send
    // leaves the user on the request page with the typed address. The code is cleared first so
    // that the code page opens with six empty cells.
    viewModel.sendCode { sent ->
        if (!sent) return@sendCode
        viewModel.updateCode("")
        stage.value = target
    }
}

/**
 * Acts only on a code page: optionally clears the code, puts the cursor at its end and focuses the
 * hidden field.
 */
internal fun requestCodeInputFocus(
    viewModel: BindEmailViewModel,
    screenScope: CoroutineScope,
    stage: MutableState<EmailFlowStage>,
    codeFieldValue: MutableState<TextFieldValue>,
    focusManager: FocusManager,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    clearValue: Boolean,
) {
    // Request pages have no code field, so nothing is cleared or focused there.
    if (stage.value != EmailFlowStage.VERIFY_OLD && stage.value != EmailFlowStage.VERIFY_NEW) return
    if (clearValue) viewModel.updateCode("")
    // Makes one focus attempt, with no retry and no rebuild of the input connection.
    focusCodeField(viewModel.codeInput, codeFieldValue, screenScope, focusManager, focusRequester, keyboardController, false, false)
}
