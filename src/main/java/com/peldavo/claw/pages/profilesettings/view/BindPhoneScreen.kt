/*
 * Runs the phone binding flow and holds the pieces that the email page shares with it. As on the
 * email page, four local stages cover a request page and a code page for the bound number and for
 * the new one. The view model's step picks the request page, a code page opens only once a code
 * was sent, and back steps from a code page to its request page. verifyCode submits at most once
 * at a time through the submitInFlight flag, and on a refused code it empties the field and
 * focuses it again. focusCodeField places the cursor and asks for focus, with optional retries
 * and, on resume, a rebuilt input connection. BindCurrentTarget and BindCodeEntry draw the
 * bound-target page and the code page.
 */
package com.peldavo.claw.pages.profilesettings.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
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
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.input.rebuildTextInputConnection
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.UniClawGlassInputField
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.profilesettings.viewmodel.BindPhoneViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Number of code digits. The number of cells, the cap on the hidden field's cursor and the choice
 * of the highlighted cell all derive from it, and the email page submits when its code reaches
 * this length.
 */
internal const val BIND_CODE_LENGTH = 6

/**
 * 绑定或更换手机号。已绑定号码时先验证旧号，再绑定新号；fromLogin 为 true 时这是邮箱登录后的必经一步，
 * 返回即退出登录。
 */
@Composable
fun BindPhoneScreen(
    fromLogin: Boolean,
    viewModel: BindPhoneViewModel = viewModel(),
) {
    // Starts on the new-number request page; the step effect below replaces it according to the
    // view model's step. The two code pages are set only locally.
    val stage = remember { mutableStateOf(PhoneFlowStage.REQUEST_NEW) }
    // Guards verifyCode. It is true from the moment a code is submitted until onResult arrives, so
    // edits that reach six digits in between do not submit again.
    val submitInFlight = remember { mutableStateOf(false) }
    // The hidden field's value including its cursor; the view model holds only the plain code
    // string.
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
    // The view model's step picks the request page: a bound number is verified before a new one.
    LaunchedEffect(viewModel.step) {
        stage.value = if (viewModel.step == BindPhoneViewModel.Step.VERIFY_OLD) {
            PhoneFlowStage.REQUEST_OLD
        } else {
            PhoneFlowStage.REQUEST_NEW
        }
    }
    // Mirrors outside changes of viewModel.codeInput into the field, with the cursor after the
    // last digit. When the field itself produced the text the two already match, and nothing is
    // replaced.
    LaunchedEffect(viewModel.codeInput) {
        if (viewModel.codeInput != codeFieldValue.value.text) {
            codeFieldValue.value = TextFieldValue(viewModel.codeInput, TextRange(viewModel.codeInput.length))
        }
    }
    val requestFocus = CodeFieldFocusRequest(viewModel, screenScope, stage, codeFieldValue, focusManager, focusRequester, keyboard)
    // Runs the focus request on every stage change, so opening a code page focuses the hidden
    // field without a tap.
    LaunchedEffect(stage.value) {
        requestFocus()
    }
    // Back from the background the input connection is rebuilt before focusing the code again.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Unlike a stage change, resuming asks for both retry and rebuild. After the
                // rebuild, four focus attempts are made at about 0, 120, 240 and 360 ms. On
                // request pages requestCodeInputFocus returns at once.
                requestCodeInputFocus(viewModel, screenScope, stage, codeFieldValue, focusManager, focusRequester, keyboard, true, true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned object is the effect's disposal result, run when the lifecycle owner
        // changes or the screen leaves composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // A code page goes back to its request page; leaving the forced login step signs out.
    val onBack: () -> Unit = {
        when (stage.value) {
            PhoneFlowStage.VERIFY_OLD -> stage.value = PhoneFlowStage.REQUEST_OLD
            PhoneFlowStage.VERIFY_NEW -> stage.value = PhoneFlowStage.REQUEST_NEW
            else -> if (fromLogin) {
                // The sign-out is launched in screenScope, so the back callback itself returns at
                // once.
                screenScope.launch { logoutAndNavigateToLogin() }
            } else {
                RouterManager.back()
            }
        }
    }
    BackHandler(onBack = onBack)

    val title = when (stage.value) {
        PhoneFlowStage.REQUEST_OLD -> stringResource(R.string.pages_bind_phone_modify_title)
        // A blank current number means nothing is bound yet, so the first-bind title is shown
        // instead of the new-number title.
        PhoneFlowStage.REQUEST_NEW -> if (viewModel.currentPhone.isBlank()) {
            stringResource(R.string.pages_bind_phone_title)
        } else {
            stringResource(R.string.pages_bind_phone_new_title)
        }
        else -> stringResource(R.string.pages_bind_input_code_title)
    }
    PageWrapper(viewModel) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
        ) {
            GroupStylePageTopBar(title = title, onBackClick = onBack)
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = pageHorizontalPadding)) {
                when (stage.value) {
                    PhoneFlowStage.REQUEST_OLD -> BindCurrentTarget(
                        label = stringResource(R.string.pages_bind_phone_current),
                        value = maskPhone(viewModel.currentPhone),
                        hint = stringResource(R.string.pages_bind_verify_current_phone),
                        buttonText = stringResource(R.string.pages_bind_phone_verify_old),
                        onClick = VerifyOldStageSelector(viewModel, stage),
                    )
                    PhoneFlowStage.REQUEST_NEW -> {
                        UniClawGlassInputField(
                            value = viewModel.phoneInput,
                            onValueChange = PhoneInputChange(viewModel),
                            placeholder = stringResource(R.string.pages_bind_phone_hint),
                            modifier = Modifier.padding(top = 32.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        )
                        UniClawActionButton(
                            text = stringResource(R.string.pages_bind_phone_send_code),
                            onClick = VerifyNewStageSelector(viewModel, stage),
                            modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                            enabled = viewModel.sendCodeCooldownSeconds <= 0,
                        )
                    }
                    else -> BindCodeEntry(
                        description = stringResource(
                            R.string.pages_bind_code_desc_phone,
                            if (stage.value == PhoneFlowStage.VERIFY_OLD) {
                                // The old-number code page shows the masked bound number; the
                                // new-number page shows the number exactly as typed.
                                maskPhone(viewModel.currentPhone)
                            } else {
                                viewModel.phoneInput
                            },
                        ),
                        value = codeFieldValue.value,
                        isFocused = isCodeFocused.value,
                        focusRequester = focusRequester,
                        onFocusChanged = VerifyCodeFocusChange(isCodeFocused),
                        onValueChange = VerifyCodeTextChange(
                            CodeInputChange(
                                viewModel,
                                submitInFlight,
                                fromLogin,
                                screenScope,
                                stage,
                                codeFieldValue,
                                focusManager,
                                focusRequester,
                                keyboard,
                            )
                        ),
                        onFocusCodeInput = requestFocus,
                        cooldownSeconds = viewModel.sendCodeCooldownSeconds,
                        onResend = SendCodeAction(viewModel),
                    )
                }
            }
        }
    }
}

/**
 * Sends a code for the current step and opens the code page only once it was sent.
 */
internal fun toStageWithSendCode(
    viewModel: BindPhoneViewModel,
    stage: MutableState<PhoneFlowStage>,
    target: PhoneFlowStage,
) {
    // The stage moves only when sent is true, so a failed send keeps the request page and the
    // typed number. The code is cleared first so that the code page opens with empty cells.
    viewModel.sendCode { sent ->
        if (!sent) return@sendCode
        viewModel.updateCode("")
        stage.value = target
    }
}

/**
 * Acts only on a code page: puts the cursor after the code and focuses the hidden field, four
 * times 120 ms apart with retry (focus may not stick right after returning to the foreground).
 */
internal fun requestCodeInputFocus(
    viewModel: BindPhoneViewModel,
    screenScope: CoroutineScope,
    stage: MutableState<PhoneFlowStage>,
    codeFieldValue: MutableState<TextFieldValue>,
    focusManager: FocusManager,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    retry: Boolean,
    rebuildInputConnection: Boolean = false,
) {
    // Only the two code pages host the hidden field. On request pages the call does nothing, which
    // lets the resume observer call it whatever the stage.
    if (stage.value != PhoneFlowStage.VERIFY_OLD && stage.value != PhoneFlowStage.VERIFY_NEW) return
    focusCodeField(viewModel.codeInput, codeFieldValue, screenScope, focusManager, focusRequester, keyboardController, retry, rebuildInputConnection)
}

/**
 * Shows [code] in the hidden field with the cursor at its end and focuses it (shared by the phone
 * and email pages).
 */
internal fun focusCodeField(
    code: String,
    codeFieldValue: MutableState<TextFieldValue>,
    screenScope: CoroutineScope,
    focusManager: FocusManager,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    retry: Boolean,
    rebuildInputConnection: Boolean,
) {
    // The cursor goes after the code but never past six. For example, "12" puts it at 2, and a
    // longer string such as "1234567" puts it at 6.
    codeFieldValue.value = TextFieldValue(code, TextRange(minOf(code.length, BIND_CODE_LENGTH)))
    // The focus work runs in screenScope so it can wait between attempts.
    screenScope.launch {
        // The connection is rebuilt before the first attempt, so every focus attempt works on the
        // new connection.
        if (rebuildInputConnection) rebuildTextInputConnection(focusManager)
        // With retry, four attempts are made: the first at once and each later one after 120 ms.
        // Without retry, a single immediate attempt is made.
        repeat(if (retry) 4 else 1) { index ->
            if (index > 0) delay(120)
            // A requestFocus that throws, for example while the field is not yet attached, is
            // swallowed so later attempts still run. The keyboard is asked to show on every
            // attempt, and a null controller skips that step.
            runCatching { focusRequester.requestFocus() }
            keyboardController?.show()
        }
    }
}

/**
 * Submits the six-digit code once; a refused code is cleared and the field focused again. The last
 * step (binding) leaves the page: back to the caller, or on through the start checks after login.
 */
internal fun verifyCode(
    viewModel: BindPhoneViewModel,
    submitInFlight: MutableState<Boolean>,
    fromLogin: Boolean,
    screenScope: CoroutineScope,
    stage: MutableState<PhoneFlowStage>,
    codeFieldValue: MutableState<TextFieldValue>,
    focusManager: FocusManager,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) {
    // Returns at once while a submit is pending. The flag is set before submit is called and is
    // cleared only in onResult.
    if (submitInFlight.value) return
    submitInFlight.value = true
    viewModel.submit(
        onSuccess = {
            if (fromLogin) {
                // The splash decides the next start step (profile setup or the home tab).
                RouterManager.navigateReplacingCurrent("pages/splash")
            } else {
                RouterManager.back()
            }
        },
        onResult = { passed ->
            submitInFlight.value = false
            if (!passed) {
                // The local field is emptied directly, then requestCodeInputFocus runs once
                // without retry. The focusCodeField call inside it sets the field again from
                // viewModel.codeInput.
                codeFieldValue.value = TextFieldValue("")
                requestCodeInputFocus(
                    viewModel,
                    screenScope,
                    stage,
                    codeFieldValue,
                    focusManager,
                    focusRequester,
                    keyboardController,
                    false,
                )
            }
        },
    )
}

/**
 * The bound phone or email, masked, with the button that sends a code to it.
 */
@Composable
internal fun BindCurrentTarget(
    label: String,
    value: String,
    hint: String,
    buttonText: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = label, color = UniClawDesignSpec.Colors.textSecondary, style = UniClawDesignSpec.Type.listPreview)
        // The bound value is drawn in the same otp type style as the code cells.
        Text(
            text = value,
            modifier = Modifier.padding(top = 8.dp),
            color = UniClawDesignSpec.Colors.textPrimary,
            style = UniClawDesignSpec.Type.otp,
        )
        Text(
            text = hint,
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            color = UniClawDesignSpec.Colors.textSecondary,
            style = UniClawDesignSpec.Type.listPreview,
            textAlign = TextAlign.Center,
        )
        // This button passes no enabled flag, so any limit on pressing it rests with onClick.
        UniClawActionButton(
            text = buttonText,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().padding(top = 44.dp),
        )
    }
}

/**
 * Six code cells drawn over a transparent field that takes the keyboard input, and the resend line
 * (the remaining seconds while cooling down).
 */
@Composable
internal fun BindCodeEntry(
    description: String,
    value: TextFieldValue,
    isFocused: Boolean,
    focusRequester: FocusRequester,
    onFocusChanged: (FocusState) -> Unit,
    onValueChange: (TextFieldValue) -> Unit,
    onFocusCodeInput: () -> Unit,
    cooldownSeconds: Int,
    onResend: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = description,
            modifier = Modifier.fillMaxWidth(),
            color = UniClawDesignSpec.Colors.textSecondary,
            style = UniClawDesignSpec.Type.listPreview,
            textAlign = TextAlign.Center,
        )
        // Tapping the area around the cells, outside the text field, calls onFocusCodeInput so
        // that focus can be regained after it was lost.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 32.dp)
                .clickable(onClick = onFocusCodeInput),
            contentAlignment = Alignment.Center,
        ) {
            // The cells only draw the code; the field laid over them below takes the taps and
            // keystrokes.
            Row(horizontalArrangement = Arrangement.spacedBy(UniClawDesignSpec.Spacing.otpGap)) {
                repeat(BIND_CODE_LENGTH) { index ->
                    val char = value.text.getOrNull(index)?.toString().orEmpty()
                    // The green border marks the next cell to fill, and only while the field is
                    // focused. With "123" focused, the cell at index 3 is active. At six
                    // characters every cell is filled, so none is.
                    val active = isFocused && char.isEmpty() && index == minOf(value.text.length, BIND_CODE_LENGTH - 1)
                    Box(
                        modifier = Modifier
                            .width(UniClawDesignSpec.Size.otpCellWidth)
                            .height(UniClawDesignSpec.Size.otpCellHeight)
                            .background(UniClawDesignSpec.Colors.bgSurface, RoundedCornerShape(UniClawDesignSpec.Radius.otp))
                            .border(
                                1.dp,
                                if (active) UniClawDesignSpec.Colors.brandGreen else UniClawDesignSpec.Colors.bgSurface,
                                RoundedCornerShape(UniClawDesignSpec.Radius.otp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = char, color = UniClawDesignSpec.Colors.textPrimary, style = UniClawDesignSpec.Type.otp)
                    }
                }
            }
            // Drawn after the row, so it lies on top of the cells at the height of one cell, with
            // transparent text and cursor. The field sets no length limit or digit filter itself;
            // onValueChange receives every edit.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(UniClawDesignSpec.Size.otpCellHeight)
                    .focusRequester(focusRequester)
                    .onFocusChanged(onFocusChanged),
                textStyle = TextStyle(color = Color.Transparent),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                cursorBrush = SolidColor(Color.Transparent),
            )
        }
        Text(
            text = stringResource(R.string.pages_bind_code_not_received),
            modifier = Modifier.padding(top = 32.dp),
            color = UniClawDesignSpec.Colors.textPrimary,
            style = UniClawDesignSpec.Type.listPreview,
        )
        // Resend opens once the cooldown reaches zero or below. While it runs, the line shows the
        // remaining seconds, for example 45 gives "45s", in the placeholder color and ignores
        // taps. indication = null removes the press ripple.
        val canResend = cooldownSeconds <= 0
        Text(
            text = if (canResend) stringResource(R.string.pages_bind_code_resend) else "${cooldownSeconds}s",
            modifier = Modifier
                .padding(top = 8.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = canResend,
                    onClick = onResend,
                ),
            color = if (canResend) UniClawDesignSpec.Colors.textLink else UniClawDesignSpec.Colors.textPlaceholder,
            style = UniClawDesignSpec.Type.listPreview,
        )
    }
}
